/*
 * Drives the library screen: search filters the cards, a new chart with a valid size is saved
 * first in the book and opened, a card opens its chart, a copy goes to the top, and delete asks
 * before removing.
 */
package store.tastyplay.stitchdesk

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J2: search by title and note; a new chart is saved and opens; a card opens; copy; delete asks. */
class LibraryTest : AppTest() {
    @Test fun searchCreateOpenCopyDelete() {
        settle()
        type("Найти схему", "листья")
        assertTrue(shows("Учебная · Листья")); assertFalse(shows("Учебная · Сердце"))
        type("Найти схему", "учебный рисунок") // only in the starters' notes
        assertTrue(shows("Учебная · Сердце")); assertTrue(shows("Учебная · Дом и сад"))
        // An empty query shows every chart again.
        type("Найти схему", "")

        click("Новая схема")
        type("Название", "Мой узор"); type("Ширина", "300"); type("Высота", "30")
        // 300 is too wide, so saving stays disabled until the width is 20.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        type("Ширина", "20"); click("Сохранить")
        val made = model.selected!!
        assertEquals(listOf("Мой узор", 20, 30), listOf(made.title, made.width, made.height))
        assertEquals(made.id, saved().charts.first().id)
        assertTrue(shows("20 × 30 клеток", substring = true))

        tap("Назад"); click("Учебная · Листья")
        assertEquals("Учебная · Листья", model.selected?.title)
        assertTrue(shows("24 × 36 клеток", substring = true))

        // The actions menu is found by a description ending in the chart's title.
        tap("Назад"); tap("Действия схемы Учебная · Листья"); click("Независимая копия")
        assertTrue(shows("Учебная · Листья · копия"))
        val copy = model.book.charts.first()
        assertEquals("Учебная · Листья · копия", copy.title)
        tap("Действия схемы ${copy.title}"); click("Удалить")
        assertTrue(shows("Удалить схему?")); click("Да")
        assertFalse(model.book.charts.any { it.id == copy.id }); assertFalse(shows(copy.title))
    }
}
