/*
 * Checks that the first start shows three starter charts, writes stitch-book.json and holds one
 * palette. It then checks that a recreated activity with a fresh view model shows the same charts
 * in the same order.
 */
package store.tastyplay.stitchdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J1: the first start writes the book with the starters; the next start reads the same book. */
class StartAndBookTest : AppTest() {
    @Test fun firstStartWritesBookAndNextStartReadsIt() {
        settle()
        val starters = listOf("Учебная · Дом и сад", "Учебная · Листья", "Учебная · Сердце")
        starters.forEach { assertTrue(it, shows(it)) }
        assertTrue(File(rule.activity.filesDir, "stitch-book.json").isFile)
        assertEquals(listOf("Своя базовая палитра"), model.book.palettes.map { it.title })
        val ids = model.book.charts.map { it.id }
        // A new start: the view model goes with the old activity and the next one loads the book.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        settle()
        // Comparing ids rather than titles requires the same charts, not just starters with the
        // same names.
        assertEquals(ids, model.book.charts.map { it.id })
        assertTrue(shows("Учебная · Сердце"))
    }
}
