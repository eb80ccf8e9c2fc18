/*
 * Calls the view model directly and settles after each call, filling the book to its chart,
 * palette and colour limits and checking the refusal messages, then checks the undo cap and when
 * redo is dropped.
 */
package store.tastyplay.stitchdesk

import org.junit.Assert.assertEquals
import org.junit.Test

/** The view model's limits (40 charts, 12 palettes, 48 colours) and its edit history. */
class LimitsTest : AppTest() {
    private fun act(action: () -> Unit) { action(); settle() }

    @Test fun limitsHoldAndKeepTheBook() {
        settle()
        // The book starts with 3 starter charts, so 37 more make 40.
        repeat(37) { act { model.create("Схема $it", 8, 8, null) } }
        assertEquals(40, model.book.charts.size)
        act { model.create("Лишняя", 8, 8, null) }
        assertEquals("В книге уже 40 схем. Сохраните копию перед удалением ненужных.", model.message)
        act { model.duplicate(model.book.charts[0].id) }
        assertEquals(40, model.book.charts.size)
        val chart = model.book.charts[0].id
        // One palette is there from the start, so 11 more reach 12.
        repeat(11) { act { model.savePalette(chart, "Палитра $it") } }
        act { model.savePalette(chart, "Лишняя") }
        assertEquals("Не более 12 палитр, название до 80 символов", model.message)
        assertEquals(12, model.book.palettes.size)
        // The chart starts with 12 colours, so 36 more make 48; the hex values repeat every 10
        // calls, yet all are added.
        repeat(36) { act { model.addSwatch(chart, "Цвет $it", "#10203${it % 10}", "") } }
        act { model.addSwatch(chart, "Лишний", "#102030", "") }
        assertEquals("Уже 48 цветов", model.message)
        assertEquals(48, model.book.charts[0].colors.size)
        assertEquals(12, StitchStore(rule.activity).load().book.palettes.size)
    }

    @Test fun historyKeepsThirtyStepsAndOnlyAChangeDropsRedo() {
        settle()
        act { model.open(model.book.charts[0].id) }
        // Stroke i paints cell (i % 8, 0) with colour i % 12; stroke i − 8 on the same cell used a
        // colour 8 apart, so every stroke changes a cell and counts as a step.
        repeat(31) { act { model.stroke(listOf(it % 8 to 0), Tool.PIXEL, it % 12) } }
        assertEquals(30, model.undoCount)
        act { model.stroke(listOf(30 % 8 to 0), Tool.PIXEL, 30 % 12) }
        assertEquals(30, model.undoCount)
        act { model.undo() }; act { model.undo() }
        assertEquals(2, model.redoCount)
        // Two undos leave the state after stroke 28, the last to paint cell (4, 0) before 29 and
        // 30.
        assertEquals(28 % 12, model.selected!!.at(28 % 8, 0))
        act { model.redo() }
        assertEquals(29 % 12, model.selected!!.at(29 % 8, 0))
        // Erasing an empty cell changes nothing, so it is no step and keeps redo.
        act { model.stroke(listOf(7 to 7), Tool.ERASE) }
        assertEquals(1, model.redoCount)
        act { model.stroke(listOf(7 to 7), Tool.PIXEL) }
        assertEquals(0, model.redoCount)
    }
}
