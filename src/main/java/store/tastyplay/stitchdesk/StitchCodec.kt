/*
 * Converts a StitchBook to and from UTF-8 JSON bytes, and decoding doubles as a strict validator.
 * encode builds a versioned object through the private chart, palette and swatch writers and
 * checks only the final size. decode mirrors that structure, checking each object's exact key set
 * and every value's type and range before building charts and palettes. A rejection is thrown as
 * an exception, so no partial book is returned.
 */
package store.tastyplay.stitchdesk

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Строгий кодек книги: ровно v1, без неизвестных полей, с проверкой всех границ.
 * Данные клеток и отметок хранятся Base64-строками.
 */
object StitchCodec {
    const val MAX_BYTES = 6 * 1024 * 1024

    fun encode(book: StitchBook): ByteArray {
        val root = JSONObject()
            .put("format", "stitch-desk-book")
            .put("version", 1)
            .put("theme", book.theme)
            .put("charts", JSONArray(book.charts.map(::chart)))
            .put("palettes", JSONArray(book.palettes.map(::palette)))
        // The size check runs only after the whole JSON string is built, so an oversized book
        // fails here instead of producing a file that decode would refuse.
        return root.toString().toByteArray(StandardCharsets.UTF_8)
            .also { require(it.size <= MAX_BYTES) { "Книга превысила 6 МиБ" } }
    }

    fun decode(data: ByteArray): StitchBook {
        require(data.size in 1..MAX_BYTES) { "Файл книги пуст или больше 6 МиБ" }
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // With REPORT actions, invalid UTF-8 makes decode throw a CharacterCodingException instead
        // of substituting replacement characters.
        val text = decoder.decode(ByteBuffer.wrap(data)).toString()
        val tokener = JSONTokener(text)
        val root = tokener.nextValue()
        // nextClean returns character 0 only at the end of input, so any content after the first
        // value, even a second object, is rejected.
        require(root is JSONObject && tokener.nextClean().code == 0) { "Ожидается один JSON-объект" }
        // Set equality rejects both missing and extra keys.
        keys(root, setOf("format", "version", "theme", "charts", "palettes"))
        require(root.text("format", 30) == "stitch-desk-book" && root.long("version", 1, 1) == 1L) {
            "Другая версия книги"
        }
        val theme = root.text("theme", 10).also { require(it in listOf("warm", "sage", "dark")) }
        val chartArray = root.getJSONArray("charts")
        require(chartArray.length() <= MAX_PATTERNS) { "Не более 40 схем" }
        val charts = List(chartArray.length()) { i -> chart(chartArray.getJSONObject(i)) }
        require(charts.map { it.id }.toSet().size == charts.size) { "Повторяющийся идентификатор схемы" }
        val paletteArray = root.getJSONArray("palettes")
        require(paletteArray.length() <= 12) { "Не более 12 личных палитр" }
        val palettes = List(paletteArray.length()) { i -> palette(paletteArray.getJSONObject(i)) }
        require(palettes.map { it.id }.toSet().size == palettes.size) { "Повторяющийся идентификатор палитры" }
        return StitchBook(charts, palettes, theme)
    }

    private fun keys(o: JSONObject, allowed: Set<String>) {
        require(o.keys().asSequence().toSet() == allowed) { "Поля файла не соответствуют формату книги" }
    }
    private fun JSONObject.text(name: String, max: Int, nonEmpty: Boolean = false): String {
        val value = get(name)
        require(value is String && value.length <= max && (!nonEmpty || value.isNotBlank())) {
            "Некорректный текст: $name"
        }
        // Rejects NUL and other control characters below 32; tab, newline and carriage return pass
        // here, but the next check allows them only in note.
        require(value.none { it.code == 0 || (it.code < 32 && it != '\n' && it != '\t' && it != '\r') }) {
            "Недопустимый символ"
        }
        if (name != "note") require(value.none { it == '\n' || it == '\r' || it == '\t' }) {
            "Поле должно быть одной строкой: $name"
        }
        return value
    }
    private fun JSONObject.long(name: String, min: Long, max: Long): Long {
        val raw = get(name)
        // Only numbers the JSON parser produced as Int or Long pass; strings, booleans and
        // fractional values fail.
        require(raw is Int || raw is Long) { "Некорректное целое число: $name" }
        return raw.toLong().also { require(it in min..max) { "Число вне диапазона: $name" } }
    }
    private fun JSONObject.flag(name: String): Boolean =
        get(name).let { require(it is Boolean) { "Некорректная отметка" }; it }
    private fun JSONObject.id(): String = text("id", 36, true).also {
        // UUID.fromString throws on malformed text, and comparing its canonical form with the
        // input rejects uppercase or other non-canonical spellings.
        require(UUID.fromString(it).toString() == it) { "Некорректный идентификатор" }
    }
    private fun JSONObject.bytes(name: String, expected: Int): ByteArray {
        // The length is capped at the padded Base64 size, so 64 bytes for an 8 by 8 grid allow (66
        // / 3) * 4 = 88 characters.
        val value = text(name, ((expected + 2) / 3) * 4)
        require(value.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) { "Некорректное кодирование" }
        val decoded = Base64.decode(value, Base64.NO_WRAP)
        // Re-encoding must reproduce the input exactly, so each byte array is accepted in only one
        // spelling.
        require(decoded.size == expected && Base64.encodeToString(decoded, Base64.NO_WRAP) == value) {
            "Некорректный размер сетки"
        }
        return decoded
    }
    private fun swatch(s: Swatch) = JSONObject().put("name", s.name).put("rgb", s.rgb).put("code", s.code)
    /**
     * Each swatch needs exactly name, rgb and code, and rgb must fit in 24 bits.
     */
    private fun colors(a: JSONArray) = (1..MAX_COLORS).let { require(a.length() in it) {
        "Палитра должна содержать 1–48 цветов"
    } }.let { List(a.length()) { i ->
        a.getJSONObject(i).let { o -> keys(o, setOf("name", "rgb", "code")); Swatch(o.text("name", 64, true),
            o.long("rgb", 0, 0xFFFFFF).toInt(), o.text("code", 48)) }
    } }
    private fun palette(p: ThreadPalette) = JSONObject().put("id", p.id).put("title", p.title)
        .put("colors", JSONArray(p.colors.map(::swatch)))
    private fun chart(p: Chart) = JSONObject().put("id", p.id).put("title", p.title).put("width", p.width)
        .put("height", p.height).put("colors", JSONArray(p.colors.map(::swatch)))
        .put("cells", Base64.encodeToString(p.cells, Base64.NO_WRAP))
        .put("marked", Base64.encodeToString(p.marked, Base64.NO_WRAP)).put("note", p.note)
        .put("count", p.count).put("createdAt", p.createdAt).put("updatedAt", p.updatedAt)
        .put("example", p.example)
    private fun chart(o: JSONObject): Chart {
        keys(o, setOf("id", "title", "width", "height", "colors", "cells", "marked", "note",
            "count", "createdAt", "updatedAt", "example"))
        // Dimensions are read first because the expected byte lengths of cells and marks are
        // derived from them.
        val w = o.long("width", 8, 256).toInt(); val h = o.long("height", 8, 256).toInt()
        // The palette is decoded before the cells, whose values are checked against its indices.
        val palette = colors(o.getJSONArray("colors"))
        val cells = o.bytes("cells", w * h)
        // One mark bit per cell, rounded up to whole bytes: a 10 by 10 chart has 100 cells and
        // needs (100 + 7) / 8 = 13 bytes.
        val marks = o.bytes("marked", (w * h + 7) / 8)
        cells.indices.forEach { require(cells[it].unsigned() == BLANK || cells[it].unsigned() in palette.indices) {
            "Цвет вне палитры" }
            require(cells[it].unsigned() != BLANK || !isMarked(marks, it)) { "Отмечена пустая клетка" }
        }
        // Биты после последней клетки в последнем байте отметок должны быть нулевыми.
        if (cells.size % 8 != 0) require(marks.last().unsigned() and 255.shl(cells.size % 8) == 0) {
            "Лишние отметки"
        }
        // The remaining fields are checked in argument order, and the first failure stops
        // decoding.
        return Chart(o.id(), o.text("title", 80, true), w, h, palette, cells, marks,
            o.text("note", 1500),
            o.long("count", 5, 40).toInt(),
            o.long("createdAt", 0, 4_102_444_800_000), o.long("updatedAt", 0, 4_102_444_800_000),
            o.flag("example"))
    }
    private fun palette(o: JSONObject): ThreadPalette {
        // A palette gets the same exact-key, canonical-id and colour-count checks as a chart.
        keys(o, setOf("id", "title", "colors"))
        return ThreadPalette(o.id(), o.text("title", 80, true), colors(o.getJSONArray("colors")))
    }
}
