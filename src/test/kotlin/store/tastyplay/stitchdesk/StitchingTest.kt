/*
 * Follows one starter chart through the stitching screen. After each action it checks both the
 * model's marked counts and that the progress line built by line() is shown.
 */
package store.tastyplay.stitchdesk

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.roundToInt

/** J4: MARK by tap, focus on one colour, «Отметить цвет», «Сбросить отметки»; the progress line follows. */
class StitchingTest : AppTest() {
    private val chart get() = model.selected!!
    /**
     * With 1 of 40 stitches done and progress() at 0.025, the line reads «1 / 40 стежков · 3%»,
     * since 2.5 rounds up.
     */
    private fun line() = chart.run { "${doneCount()} / ${stitchCount()} стежков · ${(progress() * 100).roundToInt()}%" }
    /**
     * Cells are row-major: on a chart 20 wide, index 45 is column 5, row 2.
     */
    private fun tap(i: Int) = tapCell(i % chart.width, i / chart.width)

    @Test fun markFocusMarkColourAndReset() {
        settle(); click("Учебная · Сердце"); click("Вышиваю") // colours 3 (D) and 4 (E)
        assertTrue(shows("0 / ${chart.stitchCount()} стежков · 0%"))
        val red = chart.cells.indexOfFirst { it.unsigned() == 3 }; val pink = chart.cells.indexOfFirst { it.unsigned() == 4 }
        tap(red)
        assertEquals(1, chart.doneCount()); assertTrue(isMarked(chart.marked, red)); assertTrue(shows(line()))

        click("A · Лист"); click("E · Розовый"); rule.onNode(isToggleable()).performClick(); messageGone()
        tap(chart.cells.indexOfLast { it.unsigned() == 3 }); tap(pink) // with the focus on E, only the E stitch is marked
        // Index 3 holds the earlier D tap and index 4 the E tap; the D tap made under the focus
        // adds nothing.
        assertEquals(listOf(1, 1), chart.markedCounts().slice(3..4)); assertTrue(shows(line()))

        messageGone(); click("Отметить цвет"); click("Да")
        // Marking the focused colour marks every E stitch and leaves D at 1.
        assertEquals(chart.counts()[4], chart.markedCounts()[4]); assertEquals(1, chart.markedCounts()[3])
        assertTrue(shows(line()))
        messageGone(); click("Сбросить отметки"); click("Да")
        assertEquals(0, chart.doneCount()); assertTrue(shows("0 / ${chart.stitchCount()} стежков · 0%"))
    }
}
