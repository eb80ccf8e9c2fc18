/*
 * Calls paintChart, linePoints and markColor on blank 8 × 8 charts, without the UI, to pin down
 * the fill, line, frame and mark rules.
 */
package store.tastyplay.stitchdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawing rules that the chart tools rest on. */
@RunWith(RobolectricTestRunner::class)
class PaintTest {
    private fun chart() = blankChart("Сетка", 8, 8, baseColors())
    private fun Chart.paint(tool: Tool, x: Int, y: Int, color: Int = 1, end: Pair<Int, Int>? = null) = paintChart(this, tool, x, y, end, color)

    @Test fun fillStaysInItsRegionAndDoesNotWrapRows() {
        var c = chart()
        for (y in 0 until 8) c = c.paint(Tool.PIXEL, 3, y)
        // Column 3 is a wall; in the flat cell array (7, y) sits next to (0, y + 1), so a fill
        // that stepped over row ends would leak to the right side.
        c = c.paint(Tool.FILL, 0, 0, color = 2)
        for (y in 0 until 8) for (x in 0 until 8) assertEquals("$x,$y", if (x < 3) 2 else if (x == 3) 1 else BLANK, c.at(x, y))
    }

    @Test fun lineAndRectIncludeBothEnds() {
        assertEquals(listOf(0 to 0, 1 to 0, 2 to 1, 3 to 1), linePoints(0, 0, 3, 1))
        assertEquals(listOf(5 to 5, 4 to 4), linePoints(5, 5, 4, 4))
        val line = chart().paint(Tool.LINE, 0, 7, end = 7 to 0)
        assertEquals((0..7).map { 1 }, (0..7).map { line.at(it, 7 - it) })
        assertEquals(8, line.stitchCount())
        val rect = chart().paint(Tool.RECT, 6, 5, end = 1 to 2)
        // The frame from (6, 5) to (1, 2) spans 6 × 4 cells, so its border is 2 × 6 + 2 × 2 = 16.
        assertEquals(16, rect.stitchCount())
        assertEquals(BLANK, rect.at(3, 3)); assertEquals(1, rect.at(1, 2)); assertEquals(1, rect.at(6, 5))
    }

    @Test fun marksFollowTheStitches() {
        var c = chart().paint(Tool.PIXEL, 0, 0).paint(Tool.PIXEL, 1, 0)
        c = c.paint(Tool.MARK, 0, 0).paint(Tool.MARK, 1, 0).paint(Tool.MARK, 2, 0)
        // A mark on the blank cell (2, 0) is not kept.
        assertEquals(2, c.doneCount()); assertFalse(isMarked(c.marked, 2))
        c = c.paint(Tool.PIXEL, 0, 0, color = 1).paint(Tool.PIXEL, 1, 0, color = 4)
        // Repainting with the same colour keeps a mark; a new colour clears it.
        assertTrue(isMarked(c.marked, 0)); assertFalse(isMarked(c.marked, 1))
        val colored = markColor(c.paint(Tool.PIXEL, 5, 5, color = 4), 4, true)
        // Cell i is y × 8 + x, so 45 is (5, 5); markColor marks only the cells of colour 4, here
        // indexes 1 and 45.
        assertEquals(listOf(false, true, true), listOf(2, 1, 45).map { isMarked(colored.marked, it) })
    }
}
