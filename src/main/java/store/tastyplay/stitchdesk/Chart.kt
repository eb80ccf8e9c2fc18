package store.tastyplay.stitchdesk

import java.util.Locale

/** A grid of palette indices, together with the colors they refer to. */
data class Chart(
    val id: String = newId(),
    val title: String,
    val width: Int,
    val height: Int,
    val colors: List<Swatch>,
    val cells: ByteArray,
    val marked: ByteArray,   // progress marks, read with isMarked
    val note: String = "",
    val count: Int = 14,     // stitches per inch
    val createdAt: Long = now(),
    val updatedAt: Long = now(),
    val example: Boolean = false,
    val dirty: Boolean = false,
) {
    /**
     * Cells are stored row by row, width per row.
     */
    fun at(x: Int, y: Int) = cells[y * width + x].unsigned()

    /**
     * copy() would share the same cells and marked arrays, so copying both keeps later edits from
     * reaching the original.
     */
    fun deepCopy() = copy(cells = cells.copyOf(), marked = marked.copyOf())

    /** Stitch counts per color, indexed by palette position; 255 marks an empty cell. */
    fun counts(): IntArray = IntArray(colors.size).also { out ->
        for (c in cells) if (c.unsigned() != BLANK) out[c.unsigned()]++
    }

    fun markedCounts(): IntArray = IntArray(colors.size).also { out ->
        cells.forEachIndexed { i, c -> if (c.unsigned() != BLANK && isMarked(marked, i)) out[c.unsigned()]++ }
    }

    fun stitchCount() = cells.count { it.unsigned() != BLANK }

    fun doneCount() = cells.indices.count { cells[it].unsigned() != BLANK && isMarked(marked, it) }

    /**
     * A chart with only empty cells reports 0 rather than dividing by zero.
     */
    fun progress(): Float =
        if (stitchCount() == 0) 0f else doneCount().toFloat() / stitchCount()

    /** Finished size at the chart's own gauge, in centimeters (1 inch = 2.54 cm). */
    fun sizeCm(): String {
        // For example, 140 stitches at 14 per inch gives 140 × 2.54 / 14 = 25.4 cm.
        val w = width * 2.54 / count
        val h = height * 2.54 / count
        // Locale.US keeps the decimal point whatever the device locale is.
        return String.format(Locale.US, "%.1f × %.1f", w, h)
    }
}
