/*
 * Opens a starter chart's drawing view and drives the tools through canvas taps and swipes,
 * buttons and the XY dialog, checking cells through the model and, at the end, the chart in the
 * saved book.
 */
package store.tastyplay.stitchdesk

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J3: PIXEL, undo and redo, LINE by two taps, RECT by XY and a tap, the XY dialog and the chart card, saved in the book. */
class DrawingTest : AppTest() {
    private fun at(x: Int, y: Int) = model.selected!!.at(x, y)

    /** Drags a finger over the canvas from one cell to another, at the fitted zoom. */
    private fun dragCells(from: Pair<Int, Int>, to: Pair<Int, Int>) {
        val c = model.selected!!
        rule.onNode(hasContentDescription("Сетка", substring = true)).performTouchInput {
            // Uses the same fitted cell size and centring as AppTest.tapCell; the swipe lasts 400
            // ms.
            val s = minOf((width - 24f) / c.width, (height - 24f) / c.height)
            fun cell(p: Pair<Int, Int>) = Offset(width / 2f + (p.first + .5f - c.width / 2f) * s, height / 2f + (p.second + .5f - c.height / 2f) * s)
            swipe(cell(from), cell(to), 400)
        }
        settle()
    }

    @Test fun drawUndoShapesCoordinatesAndCard() {
        settle(); click("Учебная · Сердце"); click("Рисунок") // 28 × 28, rows 0–4 empty
        tapCell(1, 1)
        // The tap paints colour index 0 into the empty cell.
        assertEquals(0, at(1, 1))
        click("↶"); assertEquals(BLANK, at(1, 1))
        click("↷"); assertEquals(0, at(1, 1))
        dragCells(0 to 2, 6 to 2)
        assertEquals(List(4) { 0 }, (2..5).map { at(it, 2) }) // the stroke starts once the finger passes the touch slop

        // 999 is past the 28 columns, so the dialog stays open; the fields are 1-based, so 6 and 2
        // reach cell (5, 1).
        click("XY"); type("Столбец, 1–28", "999"); click("Применить")
        assertTrue(shows("Клетка по координатам"))
        type("Столбец, 1–28", "6"); type("Строка, 1–28", "2"); click("Применить")
        assertEquals(0, at(5, 1)); assertFalse(shows("Клетка по координатам"))

        click("Крестик"); click("Линия"); tapCell(0, 3)
        // The prompt gives the first tap's cell 1-based: (0, 3) reads 1, 4.
        assertTrue(shows("Первая клетка: 1, 4. Выберите вторую."))
        tapCell(3, 3)
        assertEquals(List(4) { 0 }, (0..3).map { at(it, 3) })
        click("Линия"); click("Рамка") // the first corner by XY, the second by a tap
        click("XY"); type("Столбец, 1–28", "21"); type("Строка, 1–28", "1"); click("Применить")
        tapCell(23, 3)
        // The frame from (20, 0) to (23, 3) paints its border, corners included, and leaves the
        // inner cell (21, 1) empty.
        assertEquals(listOf(0, 0, 0, BLANK), listOf(at(20, 0), at(23, 3), at(20, 3), at(21, 1)))

        messageGone(); click("Карточка схемы")
        type("Заметка, до 1500", "Для подушки"); type("Каунт, крестиков на дюйм", "99")
        // A count of 99 keeps Сохранить disabled; 18 is accepted and written to the book.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        type("Каунт, крестиков на дюйм", "18"); click("Сохранить")
        val chart = model.selected!!
        assertEquals(listOf("Для подушки", 18), listOf(chart.note, chart.count))
        assertTrue(shows("каунт 18", substring = true))
        val saved = saved().charts.single { it.id == chart.id }
        assertTrue(saved.cells.contentEquals(chart.cells)); assertEquals(18, saved.count)

        // One zoom-in step goes from 100% to 150%, and Вписать returns to the fitted 100%.
        tap("Увеличить масштаб"); assertTrue(shows("150%"))
        click("Вписать"); assertTrue(shows("100%"))
    }
}
