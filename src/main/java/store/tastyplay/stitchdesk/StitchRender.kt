/*
 * Draws a rectangular window of a chart's cells onto a Canvas, with optional symbols, check marks
 * and grid, while outline prints row and column numbers around the same window. Pass both the same
 * left, top, cell and range so the labels line up with the cells. Cells are stored row by row, and
 * a non-blank cell value indexes both chart.colors and SYMBOLS.
 */
package store.tastyplay.stitchdesk

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.max

object StitchRender {
    fun render(
        canvas: Canvas,
        chart: Chart,
        left: Float,
        top: Float,
        cell: Float,
        xFrom: Int = 0,
        yFrom: Int = 0,
        xTo: Int = chart.width,
        yTo: Int = chart.height,
        style: ChartStyle = ChartStyle.BOTH,
        marks: Boolean = true,
        focus: Int = -1,
        grid: Boolean = true,
    ) {
        val fill = Paint().apply { isAntiAlias = false; this.style = Paint.Style.FILL }
        val line = Paint().apply { isAntiAlias = true; color = 0x55565C61; this.style = Paint.Style.STROKE }
        val text = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            textSize = cell * .62f
        }
        val mark = Paint().apply {
            isAntiAlias = true
            color = 0xFF13865B.toInt()
            this.style = Paint.Style.STROKE
            strokeWidth = max(.7f, cell * .10f)
        }
        // Ranges are half-open, so xTo and yTo are excluded, and cell (xFrom, yFrom) lands at
        // (left, top).
        for (y in yFrom until yTo) for (x in xFrom until xTo) {
            val index = y * chart.width + x
            // 255 marks an empty cell
            val value = chart.cells[index].toInt() and 255
            val cx = left + (x - xFrom) * cell
            val cy = top + (y - yFrom) * cell
            val color = if (value == BLANK) 0xFFFFFF else chart.colors[value].rgb
            // When focus is a palette index, every other non-blank cell is drawn pale; -1 turns
            // this off.
            val fade = focus >= 0 && value != focus
            fill.color = when {
                value == BLANK -> Color.WHITE
                style == ChartStyle.SYMBOL -> Color.WHITE
                fade -> 0xFFF1F2F1.toInt()
                else -> color or 0xFF000000.toInt()
            }
            canvas.drawRect(cx, cy, cx + cell, cy + cell, fill)
            // Symbols are skipped in COLOR style and when a cell is under 6 pixels.
            if (value != BLANK && style != ChartStyle.COLOR && cell >= 6f) {
                // Weighted brightness: white gives 255*1000 = 255000, above 145000, so it gets
                // dark text, while pure blue gives 29070 and gets white text.
                val luminance = (color shr 16 and 255) * 299 + (color shr 8 and 255) * 587 +
                    (color and 255) * 114
                text.color = when {
                    fade -> 0xFFB6BCB8.toInt()
                    style == ChartStyle.SYMBOL || luminance > 145_000 -> 0xFF202523.toInt()
                    else -> 0xFFFFFFFF.toInt()
                }
                // Ascent is negative, so subtracting half of ascent plus descent centers the glyph
                // vertically.
                canvas.drawText("${SYMBOLS[value]}", cx + cell / 2f, cy + cell / 2f - (text.ascent() + text.descent()) / 2f, text)
            }
            if (marks && value != BLANK && isMarked(chart.marked, index)) {
                canvas.drawLine(cx + cell * .18f, cy + cell * .75f, cx + cell * .80f, cy + cell * .20f, mark)
            }
        }
        if (grid && cell >= 3f) {
            for (x in xFrom..xTo) {
                // Every tenth line is heavier: at cell 20 it is 1.1 wide against 0.4.
                line.strokeWidth = if (x % 10 == 0) max(.6f, cell * .055f) else max(.15f, cell * .020f)
                canvas.drawLine(left + (x - xFrom) * cell, top, left + (x - xFrom) * cell, top + (yTo - yFrom) * cell, line)
            }
            for (y in yFrom..yTo) {
                line.strokeWidth = if (y % 10 == 0) max(.6f, cell * .055f) else max(.15f, cell * .020f)
                canvas.drawLine(left, top + (y - yFrom) * cell, left + (xTo - xFrom) * cell, top + (y - yFrom) * cell, line)
            }
        }
    }

    fun outline(canvas: Canvas, chart: Chart, left: Float, top: Float, cell: Float, xFrom: Int, yFrom: Int, xTo: Int, yTo: Int) {
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF30352F.toInt()
            textSize = 7f
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        // Labels are 1-based and appear at each multiple of ten plus the first visible column.
        for (x in xFrom until xTo) if (x % 10 == 0 || x == xFrom)
            canvas.drawText("${x + 1}", left + (x - xFrom + .5f) * cell, top - 4, label)
        label.textAlign = Paint.Align.RIGHT
        // Right-aligned 5 pixels left of the grid; .65 of a cell puts the baseline near mid-row.
        for (y in yFrom until yTo) if (y % 10 == 0 || y == yFrom)
            canvas.drawText("${y + 1}", left - 5, top + (y - yFrom + .65f) * cell, label)
    }
}
