/*
 * Builds and edits stitch charts kept as byte grids, where each cell byte is a palette index or
 * BLANK and a separate bit array records which cells are marked. blankChart makes an empty grid,
 * and starters fills three sample charts from coordinate rules. paintChart and markColor each
 * return an edited deep copy with a fresh updatedAt, so the chart passed in is left as it was.
 * paintChart first gathers the affected cell indices for the tool, using linePoints for lines, and
 * then applies one action per cell.
 */
package store.tastyplay.stitchdesk

import java.util.Locale
import java.util.UUID
import kotlin.math.pow

const val MAX_SIDE = 256
const val MAX_COLORS = 48
const val MAX_PATTERNS = 40
/**
 * Stored in a signed byte this reads as -1, so cell checks compare through unsigned(); palette
 * indices must stay below it, which MAX_COLORS allows.
 */
const val BLANK = 255

/** Символы для подписи ячеек; I, O, l, o и 0 в набор не входят. */
val SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz123456789"

fun newId(): String = UUID.randomUUID().toString()
fun now(): Long = System.currentTimeMillis()

/** Отметки хранятся битами: ячейка i — бит i % 8 в байте i / 8. */
fun isMarked(bytes: ByteArray, i: Int): Boolean =
    (bytes[i / 8].unsigned() and (1 shl (i % 8))) != 0

/**
 * Uses the same layout as isMarked, e.g. i = 10 touches bit 2 of byte 1; the byte is widened with
 * unsigned() before the bit operations.
 */
fun setMarked(bytes: ByteArray, i: Int, value: Boolean) {
    val mask = 1 shl (i % 8)
    bytes[i / 8] = if (value) (bytes[i / 8].unsigned() or mask).toByte()
    else (bytes[i / 8].unsigned() and mask.inv()).toByte()
}

fun blankChart(title: String, w: Int, h: Int, colors: List<Swatch>): Chart {
    // Sides of 8..256 cap a grid at 65536 cells.
    require(w in 8..MAX_SIDE && h in 8..MAX_SIDE)
    val cells = ByteArray(w * h) { BLANK.toByte() }
    // The mark array rounds up to whole bytes, e.g. a 10x10 chart has 100 cells and needs 13
    // bytes.
    return Chart(
        title = title,
        width = w,
        height = h,
        colors = colors,
        cells = cells,
        marked = ByteArray((cells.size + 7) / 8),
    )
}

fun baseColors(): List<Swatch> = listOf(
    Swatch("Лист", 0x397663),
    Swatch("Луг", 0x77A879),
    Swatch("Светлый лист", 0xB6C99D),
    Swatch("Кирпичный", 0xC05A45),
    Swatch("Розовый", 0xE7988C),
    Swatch("Песочный", 0xE2BD8B),
    Swatch("Солнечный", 0xEDCA55),
    Swatch("Сливочный", 0xF8EADB),
    Swatch("Небо", 0x669BAD),
    Swatch("Синий", 0x3C5E86),
    Swatch("Сливовый", 0x856580),
    Swatch("Уголь", 0x383C41),
)

fun starters(): StitchBook {
    val colors = baseColors()
    // Writes cell(x, y) in row-major order; the lambda returns an index into baseColors or BLANK.
    fun chart(title: String, w: Int, h: Int, cell: (Int, Int) -> Int): Chart =
        blankChart(title, w, h, colors).let { c ->
            for (y in 0 until h) for (x in 0 until w) c.cells[y * w + x] = cell(x, y).toByte()
            c.copy(example = true, note = "Собственный учебный рисунок. Можно изменить, распечатать и вышить.")
        }
    val house = chart("Учебная · Дом и сад", 32, 32) { x, y ->
        when {
            // Branches are checked in order, so the wall range claims row 13 and the window and
            // door are cut out of the walls before the roof is tested.
            y in 27..28 && x in 3..28 -> 1
            y in 13..25 && x in 9..23 -> if (y in 18..25 && x in 15..18) 5 else if (y in 16..19 && x in 11..13) 8 else 7
            // The roof half-width grows by one per row, e.g. y = 6 covers x 15..17 and y = 13
            // covers x 8..24.
            y in 6..13 && kotlin.math.abs(x - 16) <= y - 5 -> 3
            x in 4..5 && y in 21..26 -> 0
            x in 3..6 && y in 19..22 -> 2
            x in 26..27 && y in 22..26 -> 0
            x in 25..28 && y in 20..23 -> 6
            else -> BLANK
        }
    }
    val leaves = chart("Учебная · Листья", 24, 36) { x, y ->
        when {
            x == 11 && y in 4..31 -> 0
            // Each leaf is a diamond of cells within Manhattan distance 4 or 5 of its centre,
            // clipped by the row and column ranges.
            y in 6..11 && x in 4..10 && (kotlin.math.abs(x - 7) + kotlin.math.abs(y - 8) <= 4) -> 1
            y in 13..18 && x in 12..19 && (kotlin.math.abs(x - 16) + kotlin.math.abs(y - 15) <= 5) -> 2
            y in 20..25 && x in 4..10 && (kotlin.math.abs(x - 7) + kotlin.math.abs(y - 22) <= 4) -> 1
            y in 27..31 && x in 12..18 && (kotlin.math.abs(x - 15) + kotlin.math.abs(y - 29) <= 4) -> 2
            else -> BLANK
        }
    }
    val heart = chart("Учебная · Сердце", 28, 28) { x, y ->
        val rx = (x - 13.5) / 9.0
        val ry = (13.5 - y) / 9.0
        // Heart curve test (x²+y²−1)³ − x²y³ ≤ 0 on coordinates centred at 13.5, scaled by 9, with
        // y flipped so up is positive.
        val f = (ry * ry + rx * rx - 1).pow(3) - rx * rx * ry.pow(3)
        // The upper-left area (x < 10, y < 11) gets colour 4 as a highlight.
        if (f <= 0 && y in 5..24) if (x < 10 && y < 11) 4 else 3 else BLANK
    }
    return StitchBook(
        charts = listOf(house, leaves, heart),
        palettes = listOf(ThreadPalette(title = "Своя базовая палитра", colors = colors)),
    )
}

/** Сначала собираем индексы затронутых ячеек, затем применяем инструмент к копии схемы. */
fun paintChart(p: Chart, tool: Tool, x: Int, y: Int, end: Pair<Int, Int>?, color: Int): Chart {
    // Both checks run for every tool, including ERASE and MARK, which ignore the colour.
    require(x in 0 until p.width && y in 0 until p.height)
    require(color in p.colors.indices)
    val out = p.deepCopy()
    val start = y * p.width + x
    val cells: List<Int> = when (tool) {
        Tool.FILL -> {
            val target = p.cells[start]
            val seen = BooleanArray(p.cells.size)
            val queue = ArrayDeque<Int>()
            val result = ArrayList<Int>()
            queue += start; seen[start] = true
            while (queue.isNotEmpty()) {
                val i = queue.removeFirst()
                // Cells that differ from the start value are dequeued but neither kept nor
                // expanded; seen is set on enqueue, so each cell is queued at most once.
                if (p.cells[i] != target) continue
                result += i
                val cx = i % p.width; val cy = i / p.width
                // A neighbour beyond an edge becomes -1, and the column checks stop a step from
                // wrapping onto the next row.
                for (n in intArrayOf(if (cx > 0) i - 1 else -1, if (cx + 1 < p.width) i + 1 else -1, if (cy > 0) i - p.width else -1, if (cy + 1 < p.height) i + p.width else -1)) {
                    if (n >= 0 && !seen[n]) { seen[n] = true; queue += n }
                }
            }
            result
        }
        Tool.LINE, Tool.RECT -> {
            requireNotNull(end)
            require(end.first in 0 until p.width && end.second in 0 until p.height)
            val points = if (tool == Tool.LINE) linePoints(x, y, end.first, end.second) else {
                val left = minOf(x, end.first); val right = maxOf(x, end.first)
                val top = minOf(y, end.second); val bottom = maxOf(y, end.second)
                ((left..right).flatMap { listOf(it to top, it to bottom) } + (top..bottom).flatMap { listOf(left to it, right to it) }).distinct()
            }
            points.map { (px, py) -> py * p.width + px }
        }
        else -> listOf(start)
    }
    cells.forEach { i ->
        when (tool) {
            // Blank cells cannot be marked.
            Tool.MARK -> if (out.cells[i].unsigned() != BLANK) setMarked(out.marked, i, true)
            Tool.UNMARK -> setMarked(out.marked, i, false)
            Tool.MOVE -> Unit
            else -> {
                val next = if (tool == Tool.ERASE) BLANK else color
                // Only cells whose value really changes lose their mark.
                if (out.cells[i].unsigned() != next) { out.cells[i] = next.toByte(); setMarked(out.marked, i, false) }
            }
        }
    }
    return out.copy(updatedAt = now())
}

/** Точки отрезка по алгоритму Брезенхэма, включая оба конца. */
fun linePoints(x0: Int, y0: Int, x1: Int, y1: Int): List<Pair<Int, Int>> {
    val points = ArrayList<Pair<Int, Int>>()
    var x = x0; var y = y0
    val dx = kotlin.math.abs(x1 - x0); val dy = -kotlin.math.abs(y1 - y0)
    val sx = if (x0 < x1) 1 else -1; val sy = if (y0 < y1) 1 else -1
    // Example (0,0)→(3,1): dx = 3, dy = -1, error starts at 2, giving (0,0), (1,0), (2,1), (3,1).
    var error = dx + dy
    while (true) {
        points += x to y
        if (x == x1 && y == y1) break
        val twice = error * 2
        if (twice >= dy) { error += dy; x += sx }
        if (twice <= dx) { error += dx; y += sy }
    }
    return points
}

fun markColor(p: Chart, selected: Int, value: Boolean): Chart {
    val out = p.deepCopy()
    // Compares the unsigned byte to selected, so a value outside 0..255 matches no cell.
    for (i in out.cells.indices) if (out.cells[i].unsigned() == selected) setMarked(out.marked, i, value)
    return out.copy(updatedAt = now())
}

/**
 * For example, byte -1 gives 255.
 */
fun Byte.unsigned(): Int = toInt() and 0xFF
/**
 * Example: 0x397663 gives "#397663"; Locale.US keeps the digits ASCII.
 */
fun hex(rgb: Int): String = String.format(Locale.US, "#%06X", rgb)
