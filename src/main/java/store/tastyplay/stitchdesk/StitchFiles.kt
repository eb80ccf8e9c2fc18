/*
 * Creates, lists and deletes export files in an app-private exports folder, and reads books and
 * palettes from URIs the user picks. Each export (PDF or PNG chart, palette CSV, book backup, raw
 * recovery copy) goes through make. make runs a writer block into a temporary file, checks its
 * size, renames it to a timestamped name and then trims the oldest exports. list rebuilds its view
 * from the folder on every call, so it has no cached state. Imports go through readBounded, which
 * caps the byte count before the data is decoded or parsed.
 */
package store.tastyplay.stitchdesk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class StitchFiles(private val context: Context) {
    /**
     * The directory is created when the object is built; list turns a null listFiles result into
     * an empty list.
     */
    private val folder = File(context.filesDir, "exports").apply { mkdirs() }

    /**
     * Only names that fit the pattern make builds are shown, so half-written .tmp files and
     * unrelated files are never listed or trimmed. The title and MIME type come from the extension
     * alone.
     */
    fun list(): List<Output> = folder.listFiles().orEmpty()
        .filter { it.isFile && it.name.matches(Regex("stitch-[0-9]{8}-[0-9]{6}-[0-9a-f]{6}\\.(pdf|png|csv|stitchbook|raw)")) }
        .sortedByDescending { it.lastModified() }
        .map { Output(it, when (it.extension) {
            "pdf" -> "Схема PDF"
            "png" -> "Схема PNG"
            "csv" -> "Палитра CSV"
            "stitchbook" -> "Копия книги"
            else -> "Исходный файл"
        }, when (it.extension) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "csv" -> "text/csv"
            "stitchbook" -> "application/json"
            else -> "application/octet-stream"
        }) }

    /**
     * The lock covers the snapshot, the naming and the trimming, so concurrent exports on one
     * instance cannot trim against a stale count.
     */
    @Synchronized
    private fun make(title: String, extension: String, mime: String, block: (File) -> Unit): Output {
        // The snapshot is taken before the new file exists and is sorted newest first, so the new
        // export is never a trimming candidate.
        val before = list()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The export appears in list only if the six characters taken from newId fit the
        // lowercase-hex part of the pattern.
        val file = File(folder, "stitch-$stamp-${newId().take(6)}.$extension")
        // The .tmp suffix keeps a partial write out of the list pattern.
        val temp = File(folder, "${file.name}.tmp")
        try {
            block(temp)
            val size = temp.length()
            // The limit 31_457_280 is 30 MiB; a writer that produced zero bytes is also rejected.
            require(size in 1..31_457_280L) { "Результат пуст или больше 30 МиБ" }
            require(temp.renameTo(file)) { "Не удалось завершить файл" }
            // Drop the oldest exports until at most 60 files and 100 MiB remain
            var count = before.size + 1; var total = before.sumOf { it.file.length() } + file.length()
            // asReversed walks from the oldest file. With 60 exports plus a new one, count starts
            // at 61, one deletion brings it to 60, and the loop stops if the total size is within
            // bounds. A failed delete leaves the counters unchanged, and the loop moves on to the
            // next file.
            for (old in before.asReversed()) {
                if (count <= 60 && total <= 104_857_600L) break
                val oldSize = old.file.length()
                if (safeDelete(old.file)) {
                    count--; total -= oldSize
                }
            }
            return Output(file, title, mime)
        } catch (exception: Exception) {
            // Any failure removes the temp file and rethrows. After a successful rename the temp
            // file no longer exists, so the delete does nothing.
            temp.delete(); throw exception
        }
    }

    private fun safeDelete(file: File): Boolean {
        // The canonical path must sit directly in the exports folder, so an Output pointing
        // elsewhere, including through a symlink or "..", returns false and nothing is deleted.
        val expected = file.canonicalFile
        return expected.parentFile == folder.canonicalFile && file.isFile && file.delete()
    }

    fun delete(o: Output) {
        require(safeDelete(o.file)) { "Не удалось убрать файл" }
    }

    fun backup(book: StitchBook): Output = make("Книга схем и отметок", "stitchbook", "application/json") {
        it.writeBytes(StitchCodec.encode(book))
    }

    fun recovery(raw: ByteArray): Output = make("Исходная книга для восстановления", "raw", "application/octet-stream") { it.writeBytes(raw) }

    /**
     * Book files are capped at 8 MiB before decoding.
     */
    fun readBook(uri: Uri): StitchBook = StitchCodec.decode(readBounded(uri, 8_388_608))

    private fun readBounded(uri: Uri, max: Int): ByteArray = context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8_192)
        while (true) {
            val read = input.read(buffer); if (read < 0) break
            // The check runs before each write, so the buffer never grows past max; a file of
            // exactly max bytes is accepted.
            require(output.size() + read <= max) { "Выбранный файл больше допустимого размера" }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("Не удалось открыть выбранный файл")

    // Quotes the value and prefixes formula-like starts so spreadsheets treat it as text
    private fun csvValue(value: String): String {
        val safe = if (value.firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')) "'$value" else value
        // Embedded quotes are doubled and line breaks become spaces, so every value stays on one
        // row.
        return "\"${safe.replace("\"", "\"\"").replace("\n", " ").replace("\r", " ")}\""
    }

    fun paletteCsv(p: Chart): Output = make("Нитки и количество стежков", "csv", "text/csv") { file ->
        val counts = p.counts(); val marked = p.markedCounts()
        val lines = mutableListOf("name;hex;code;symbol;stitches;marked")
        // SYMBOLS must hold at least as many entries as there are colors, or the lookup throws.
        // The counts are read by the same color index.
        p.colors.forEachIndexed { index, color ->
            lines += listOf(csvValue(color.name), hex(color.rgb), csvValue(color.code), SYMBOLS[index].toString(), counts[index].toString(), marked[index].toString()).joinToString(";")
        }
        // The leading BOM lets spreadsheets detect UTF-8, and rows end in CRLF. The hex column is
        // not quoted.
        file.writeText("\uFEFF" + lines.joinToString("\r\n"), Charsets.UTF_8)
    }

    fun paletteCsv(p: ThreadPalette): Output = make("Личная палитра", "csv", "text/csv") { file ->
        file.writeText("\uFEFFname;hex;code\r\n" + p.colors.joinToString("\r\n") { "${csvValue(it.name)};${hex(it.rgb)};${csvValue(it.code)}" }, Charsets.UTF_8)
    }

    /**
     * Splits on semicolons outside quotes. A doubled quote inside quotes becomes one literal
     * quote, and any other quote only toggles the quoted state. For example, "a;""b""" yields the
     * single field a;"b". The apostrophe added by csvValue is kept in the value on read.
     */
    private fun parseLine(line: String): List<String> {
        val out = ArrayList<String>(); val value = StringBuilder(); var quoted = false; var index = 0
        while (index < line.length) {
            val current = line[index]
            when {
                current == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> { value.append('"'); index++ }
                current == '"' -> quoted = !quoted
                current == ';' && !quoted -> { out += value.toString(); value.clear() }
                else -> value.append(current)
            }
            index++
        }
        // The last field is always appended, so "a;" gives two fields and an empty line gives one
        // empty field.
        require(!quoted) { "Незакрытые кавычки в CSV" }; out += value.toString(); return out
    }

    fun readPalette(uri: Uri): ThreadPalette {
        val raw = readBounded(uri, 65_536)
        // REPORT makes invalid UTF-8 throw instead of being replaced with substitute characters.
        val text = StandardCharsets.UTF_8.newDecoder().apply { onMalformedInput(CodingErrorAction.REPORT) }.decode(ByteBuffer.wrap(raw)).toString()
        // lines() splits on CRLF as well as LF, and blank rows are dropped before counting.
        val lines = text.removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        // Two to 49 lines means a header plus 1 to 48 colors; the input was already capped at 64
        // KiB.
        require(lines.size in 2..49) { "CSV должен содержать заголовок и 1–48 цветов" }
        val header = parseLine(lines.first()).map { it.trim().lowercase(Locale.ROOT) }
        // Extra columns after name, hex and code are allowed, but every data row must have the
        // header's column count.
        require(header.size >= 3 && header.take(3) == listOf("name", "hex", "code")) { "CSV: первый ряд name;hex;code" }
        val parsed = lines.drop(1).map { line ->
            val fields = parseLine(line); require(fields.size == header.size) { "Количество столбцов CSV различается" }
            val name = fields[0].trim(); val hex = fields[1].trim().removePrefix("#"); val code = fields[2].trim()
            // A leading # is optional. The code may be empty, but the name may not.
            require(name.isNotBlank() && name.length <= 64 && code.length <= 48 && hex.matches(Regex("[A-Fa-f0-9]{6}"))) { "Имя до 64 символов, цвет HEX из 6 знаков, код до 48 символов" }
            // The value is 0xRRGGBB with no alpha; the renderers OR in an opaque alpha when
            // drawing.
            Swatch(name, hex.toInt(16), code)
        }
        return ThreadPalette(title = "Палитра из CSV", colors = parsed)
    }

    fun png(p: Chart, marks: Boolean): Output = make("Схема с легендой PNG", "png", "image/png") { file ->
        val maxLongSide = 1_440
        // The longer chart side is scaled to 1,440 px, with a cell size between 5 and 36 px. A
        // 100×50 chart gets 14.4 px cells. A 400×300 chart would get 3.6 px, which is raised to 5,
        // so the chart is 2,000 px wide.
        val cell = (maxLongSide.toFloat() / max(p.width, p.height)).coerceIn(5f, 36f)
        val chartWidth = ceil(p.width * cell).toInt(); val chartHeight = ceil(p.height * cell).toInt()
        // The layout is 90 px for the header, then the chart, a 60 px gap, and 66 px per legend
        // row. The width is never below 1,200 px.
        val width = max(1_200, chartWidth + 100); val rowHeight = 66; val height = 90 + chartHeight + 60 + p.colors.size * rowHeight
        // For the 400×300 case with 10 colors, the image is 2,100 × 2,310, about 4.85 million
        // pixels, which is under the 9 million cap on the ARGB bitmap.
        require(width.toLong() * height <= 9_000_000) { "Изображение слишком большое" }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap); canvas.drawColor(Color.WHITE); val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = 0xFF2C352F.toInt(); paint.textSize = 26f; paint.typeface = Typeface.DEFAULT_BOLD
            // The title shrinks in 0.5 px steps down to 12 px, and after that it is drawn even if
            // it still overflows.
            while (paint.measureText(p.title) > width - 80 && paint.textSize > 12f) paint.textSize -= .5f
            canvas.drawText(p.title, 40f, 38f, paint)
            paint.textSize = 17f; paint.typeface = Typeface.DEFAULT
            canvas.drawText("${p.width} × ${p.height} крестиков · ${p.sizeCm()} см при каунте ${p.count}", 40f, 65f, paint)
            StitchRender.render(canvas, p, (width - chartWidth) / 2f, 90f, cell, style = ChartStyle.BOTH, marks = marks)
            var y = 90f + chartHeight + 35
            val counts = p.counts(); val marked = p.markedCounts()
            p.colors.forEachIndexed { index, color ->
                paint.color = color.rgb or 0xFF000000.toInt(); canvas.drawRect(40f, y - 16, 58f, y + 2, paint)
                paint.color = 0xFF2C352F.toInt(); drawFitted(paint, width, canvas, "${SYMBOLS[index]}  ${color.name}", y)
                val code = color.code.ifBlank { "не задан" }
                drawFitted(paint, width, canvas, "Код: $code · ${hex(color.rgb)}", y + 20)
                drawFitted(paint, width, canvas, "Стежков ${counts[index]} · отмечено ${marked[index]}", y + 40)
                y += rowHeight
            }
            // A false result from compress throws, which makes make delete the temp file. The
            // bitmap is recycled in every case.
            FileOutputStream(file).use { require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "Не удалось создать PNG" } }
        } finally { bitmap.recycle() }
    }

    /**
     * The size is reset to 17 px on each call, then shrinks to at most 10 px until the text fits
     * between x=72 and a 40 px right margin.
     */
    private fun drawFitted(paint: Paint, width: Int, canvas: Canvas, text: String, y: Float) {
        paint.textSize = 17f
        while (paint.measureText(text) > width - 112 && paint.textSize > 10f) paint.textSize -= .5f
        canvas.drawText(text, 72f, y, paint)
    }

    fun pdf(p: Chart, marks: Boolean): Output = make("Схема для печати PDF", "pdf", "application/pdf") { file ->
        val document = PdfDocument(); var pageNumber = 0
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2C352F.toInt(); typeface = Typeface.DEFAULT; textSize = 11f }
        // Numbers pages in sequence on an A4 page of 595×842 points and draws the title, the
        // subtitle and the footer. It leaves the paint at 8 pt, so callers set their own size
        // afterwards.
        fun page(subtitle: String): PdfDocument.Page {
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create())
            page.canvas.drawColor(Color.WHITE); paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 16f
            while (paint.measureText(p.title) > 523f && paint.textSize > 6f) paint.textSize -= .5f; page.canvas.drawText(p.title, 36f, 39f, paint)
            paint.typeface = Typeface.DEFAULT; paint.textSize = 11f; page.canvas.drawText(subtitle, 36f, 61f, paint)
            paint.textSize = 8f; page.canvas.drawText("Вышивка рядом · $pageNumber · Свои цвета, точный подбор ниток сверяйте отдельно", 36f, 820f, paint); return page
        }
        try {
            var current = page("Общий вид · ${p.width} × ${p.height} крестиков · ${p.stitchCount()} стежков")
            // The overview scales the chart into a 505×570 point box and centers it horizontally.
            val fit = min(505f / p.width, 570f / p.height)
            val left = ((595 - p.width * fit) / 2f)
            StitchRender.render(current.canvas, p, left, 100f, fit, style = ChartStyle.COLOR, marks = marks, grid = false)
            paint.textSize = 11f
            current.canvas.drawText("Размер: ${p.sizeCm()} см при каунте ${p.count} (без припусков).", 36f, 710f, paint)
            current.canvas.drawText("Каждая непустая клетка — один полный крест. Пустые клетки не вышиваются.", 36f, 733f, paint)
            current.canvas.drawText("Далее: легенда цветов и крупные фрагменты с координатами клеток.", 36f, 756f, paint)
            document.finishPage(current)
            val counts = p.counts(); val marked = p.markedCounts()
            // Each legend page holds ten colors spaced 62 points apart, so the last entry ends
            // near y=702. colorIndex rebuilds the index across the whole palette.
            p.colors.chunked(10).forEachIndexed { group, colors ->
                current = page("Легенда цветов · ${group + 1}")
                paint.textSize = 10f; current.canvas.drawText("Коды и названия ниток введены пользователем; HEX — цвет на экране.", 36f, 86f, paint)
                var y = 112f
                colors.forEachIndexed { localIndex, color ->
                    val colorIndex = group * 10 + localIndex; paint.color = color.rgb or 0xFF000000.toInt(); current.canvas.drawRect(36f, y - 13, 54f, y + 5, paint)
                    paint.color = 0xFF2C352F.toInt(); paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 11f
                    var line = "${SYMBOLS[colorIndex]}  ${color.name}"; while (paint.measureText(line) > 492f && paint.textSize > 7f) paint.textSize -= .5f; current.canvas.drawText(line, 67f, y, paint)
                    paint.typeface = Typeface.DEFAULT; paint.textSize = 10f
                    val code = color.code.ifBlank { "не задан" }; line = "Код: $code · ${hex(color.rgb)}"
                    while (paint.measureText(line) > 492f && paint.textSize > 7f) paint.textSize -= .5f; current.canvas.drawText(line, 67f, y + 16, paint)
                    paint.textSize = 10f; current.canvas.drawText("Стежков ${counts[colorIndex]} · отмечено ${marked[colorIndex]}", 67f, y + 32, paint); y += 62
                }
                document.finishPage(current)
            }
            // At 11 points per cell, 42 columns span up to x=523 and 56 rows span up to y=726. A
            // 100×60 chart gives three column bands times two row bands, so six fragment pages,
            // ordered row by row.
            val columns = 42; val rows = 56
            for (top in 0 until p.height step rows) for (left in 0 until p.width step columns) {
                val right = min(p.width, left + columns); val bottom = min(p.height, top + rows)
                current = page("Фрагмент · столбцы ${left + 1}–$right · строки ${top + 1}–$bottom")
                paint.textSize = 9f; current.canvas.drawText("Символы соответствуют легенде. Координаты начинаются с 1.", 36f, 82f, paint)
                StitchRender.render(current.canvas, p, 61f, 110f, 11f, left, top, right, bottom, ChartStyle.BOTH, marks)
                StitchRender.outline(current.canvas, p, 61f, 110f, 11f, left, top, right, bottom)
                document.finishPage(current)
            }
            // The document is closed even when writing fails, and the failure propagates to make.
            FileOutputStream(file).use(document::writeTo)
        } finally { document.close() }
    }
}
