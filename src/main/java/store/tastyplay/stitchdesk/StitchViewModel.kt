/*
 * Keeps the screen state for a book of charts and palettes as Compose state and routes every
 * action through a small set of gates. Most actions go through run, which refuses to start while
 * busy, while loading, or after a failed load unless the action allows it, and then launches the
 * work in viewModelScope. Book changes made here end in commit, which saves the new book with the
 * current token before publishing it. Chart edits pass through edit, which skips unchanged results
 * and records the previous chart on an in-memory undo stack when that chart is open. Photo, import
 * and preview results wait in their own fields until confirmed or cancelled, and bitmaps are
 * recycled when replaced or when the model is cleared.
 */
package store.tastyplay.stitchdesk

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StitchViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = StitchStore(application)
    internal val files = StitchFiles(application)
    var book by mutableStateOf(StitchBook(emptyList(), emptyList())); private set
    /**
     * Plain field, not Compose state. commit passes it to every save and replaces it with the
     * value save returns, so each save depends on the previous one having finished.
     */
    var token = ""; private set
    var loading by mutableStateOf(true); private set
    var busy by mutableStateOf(false); internal set
    /**
     * Once set, run rejects every action except those started with allowFatal, which are recovery,
     * deleteOutput and preview.
     */
    var fatal by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null)
    var tab by mutableIntStateOf(0)
    var selectedId by mutableStateOf<String?>(null)
    /**
     * Looked up in book on each read, so it becomes null as soon as the chart is removed from the
     * book or selectedId no longer matches any chart.
     */
    val selected: Chart? get() = book.charts.firstOrNull { it.id == selectedId }
    var workspace by mutableIntStateOf(0)
    var selectedColor by mutableIntStateOf(0)
    var style by mutableStateOf(ChartStyle.BOTH)
    /**
     * -1 means no focus. While a focus is set, MARK and UNMARK in stroke only touch cells holding
     * that color index.
     */
    var focusColor by mutableIntStateOf(-1)
    var tool by mutableStateOf(Tool.PIXEL)
    var showMarks by mutableStateOf(true)
    var outputs by mutableStateOf<List<Output>>(emptyList()); private set
    var photoSource by mutableStateOf<ImageSource?>(null); private set
    var photoPreview by mutableStateOf<Chart?>(null); private set
    var incomingBook by mutableStateOf<StitchBook?>(null); private set
    var incomingPalette by mutableStateOf<ThreadPalette?>(null); private set
    var previewOutput by mutableStateOf<Output?>(null); internal set
    var previewBitmap by mutableStateOf<Bitmap?>(null); internal set
    var previewPage by mutableIntStateOf(0); internal set
    var previewPages by mutableIntStateOf(1); internal set
    /**
     * Holds deep copies of the open chart taken before each recorded edit. The stacks are cleared
     * whenever another chart is opened or created. undoCount and redoCount mirror their sizes
     * because ArrayDeque changes are not observable by Compose.
     */
    private val undo = ArrayDeque<Chart>()
    private val redo = ArrayDeque<Chart>()
    var undoCount by mutableIntStateOf(0); private set
    var redoCount by mutableIntStateOf(0); private set
    /**
     * saveDocument clears this in its finally block. deleteOutput refuses to remove the file it
     * points to.
     */
    var pendingOutput: Output? = null

    /**
     * If loading fails, fatal holds the message and book stays empty. The finally block clears
     * loading and lists outputs in both cases, so recovery and deleteOutput stay usable.
     */
    init { viewModelScope.launch {
        try {
            val data = withContext(Dispatchers.IO) { store.load() }
            book = data.book; token = data.token
        } catch (e: Exception) { fatal = e.message ?: "Не удалось прочитать книгу. Исходный файл сохранён без изменений." }
        finally { loading = false; outputs = withContext(Dispatchers.IO){ files.list() } }
    } }

    private fun run(allowFatal: Boolean = false, action: suspend () -> Unit) {
        // Parsed as busy || loading || (!allowFatal && fatal != null). A blocked call returns
        // silently and its action never runs.
        if (busy || loading || !allowFatal && fatal != null) return
        // busy is raised before launching so a second tap is rejected immediately. Nothing in run
        // itself lowers it again.
        busy = true; message = null
        viewModelScope.launch { runAction(action) }
    }

    /**
     * The save runs first, so if it throws, book and token keep their previous values.
     */
    internal suspend fun commit(next: StitchBook) {
        val saved = withContext(Dispatchers.IO) { store.save(next, token) }
        book = next; token = saved
    }

    private fun historyChanged() { undoCount = undo.size; redoCount = redo.size }
    /**
     * The undo history belongs to a single chart, so opening a chart resets the history along with
     * the tool and the color choices.
     */
    fun open(id: String) { if (!busy && !loading) { selectedId = id; selectedColor = 0; focusColor = -1; workspace = 0; tool = Tool.PIXEL; undo.clear(); redo.clear(); historyChanged() } }
    fun close() { if (!busy) { selectedId = null; undo.clear(); redo.clear(); historyChanged() } }

    /**
     * The new chart is prepended to the list. When paletteId is null or matches no saved palette,
     * baseColors() is used instead.
     */
    fun create(title: String, w: Int, h: Int, paletteId: String?) = run {
        if (book.charts.size >= MAX_PATTERNS) throw IllegalArgumentException("В книге уже 40 схем. Сохраните копию перед удалением ненужных.")
        if (title.isBlank() || title.length > 80) throw IllegalArgumentException("Название: 1–80 символов")
        val palette = book.palettes.firstOrNull { it.id == paletteId }?.colors ?: baseColors()
        val chart = blankChart(title.trim(), w, h, palette)
        commit(book.copy(charts = listOf(chart) + book.charts))
        selectedId = chart.id; selectedColor = 0; focusColor = -1; workspace = 0; tool = Tool.PIXEL
        undo.clear(); redo.clear(); historyChanged()
    }

    fun duplicate(id: String) = run {
        val source = book.charts.firstOrNull { it.id == id } ?: throw IllegalStateException("Схема не найдена")
        if (book.charts.size >= MAX_PATTERNS) throw IllegalArgumentException("Не более 40 схем")
        // Cutting the title to 72 characters leaves room for the 8-character suffix, so the title
        // stays within the 80-character limit checked by create.
        val copy = source.deepCopy().copy(id = newId(), title = "${source.title.take(72)} · копия",
            createdAt = now(), updatedAt = now(), dirty = false)
        commit(book.copy(charts = listOf(copy) + book.charts))
        message = "Добавлена независимая копия"
    }

    fun delete(id: String) = run {
        // Deleting an id that matches no chart still commits an identical book.
        commit(book.copy(charts = book.charts.filterNot { it.id == id }))
        if (selectedId == id) selectedId = null
        message = "Схема удалена из книги"
    }

    // Applies the transform off the main thread and commits only when the chart actually changed.
    private fun edit(id: String, transform: (Chart) -> Chart) = run {
        val chart = book.charts.firstOrNull { it.id == id } ?: throw IllegalStateException("Схема не найдена")
        val changed = withContext(Dispatchers.Default) { applyChange(transform, chart) }
        // Only cells, marks, title, colors, count and note are compared. A transform that changes
        // nothing else returns early without saving or touching history.
        if (chart.cells.contentEquals(changed.cells) && chart.marked.contentEquals(changed.marked) &&
            chart.title == changed.title && chart.colors == changed.colors && chart.count == changed.count && chart.note == changed.note) return@run
        val next = book.copy(charts = book.charts.map { if (it.id == id) changed else it })
        commit(next)
        if (selectedId == id) {
            // History is capped and kept only in memory.
            undo.addLast(chart.deepCopy()); while (undo.size > 30) undo.removeFirst()
            // A new edit discards anything that could have been redone.
            redo.clear(); historyChanged()
        }
        message = "Сохранено"
    }

    fun stroke(points: List<Pair<Int, Int>>, t: Tool = tool, color: Int = selectedColor) {
        // Captures the id now, so a later change of selection does not redirect the edit.
        val id = selectedId ?: return; if (points.isEmpty()) return
        edit(id) { chart ->
            val p = points.filter { it.first in 0 until chart.width && it.second in 0 until chart.height }
            if (p.isEmpty()) return@edit chart
            when (t) {
                // LINE and RECT use only the first and last points, and they need at least two
                // points inside the grid. FILL uses only the first point.
                Tool.LINE, Tool.RECT -> if (p.size >= 2) paintChart(chart, t, p.first().first, p.first().second, p.last(), color) else chart
                Tool.FILL -> paintChart(chart, t, p.first().first, p.first().second, null, color)
                else -> {
                    val out = chart.deepCopy()
                    // Freehand tools paint whatever linePoints returns for each consecutive pair
                    // of points, plus the points themselves. distinct() avoids visiting a cell
                    // twice.
                    val raster = (p.zipWithNext().flatMap { (a, b) -> linePoints(a.first, a.second, b.first, b.second) } + p).distinct()
                    for ((x, y) in raster) {
                        // Cells are stored row-major. On a chart 10 cells wide, (3, 2) maps to
                        // index 23.
                        val i = y * chart.width + x; val old = out.cells[i].unsigned()
                        when (t) {
                            // Marks are only set on non-blank cells.
                            Tool.MARK -> if (old != BLANK && (focusColor < 0 || old == focusColor)) setMarked(out.marked, i, true)
                            Tool.UNMARK -> if (focusColor < 0 || old == focusColor) setMarked(out.marked, i, false)
                            Tool.MOVE -> {}
                            else -> { val target = if (t == Tool.ERASE) BLANK else color; if (old != target) { out.cells[i] = target.toByte(); setMarked(out.marked, i, false) } }
                        }
                    }
                    out
                }
            }
        }
    }

    /**
     * The open chart is swapped with the top of the undo stack. Both stacks are changed only after
     * commit succeeds, so a failed save leaves the history intact.
     */
    fun undo() = run {
        val current = selected ?: return@run
        if (undo.isEmpty()) return@run
        val previous = undo.last().deepCopy().copy(updatedAt = now())
        commit(book.copy(charts = book.charts.map { if (it.id == current.id) previous else it }))
        undo.removeLast(); redo.addLast(current.deepCopy())
        // The restored chart may have fewer colors. With 5 colors and selectedColor 7, the
        // selection becomes 4.
        selectedColor = selectedColor.coerceAtMost(previous.colors.lastIndex); focusColor = -1
        historyChanged(); message = "Последнее действие отменено"
    }
    fun redo() = run {
        val current = selected ?: return@run
        if (redo.isEmpty()) return@run
        // The redo counterpart of undo. Moving the current chart onto the undo stack here does not
        // apply edit's 30-entry cap.
        val next = redo.last().deepCopy().copy(updatedAt = now())
        commit(book.copy(charts = book.charts.map { if (it.id == current.id) next else it }))
        redo.removeLast(); undo.addLast(current.deepCopy())
        selectedColor = selectedColor.coerceAtMost(next.colors.lastIndex); focusColor = -1
        historyChanged(); message = "Действие повторено"
    }

    fun editDetails(id: String, title: String, note: String, count: Int) = edit(id) { c ->
        if (title.isBlank() || title.length > 80 || note.length > 1500 || count !in 5..40)
            throw IllegalArgumentException("Название до 80, заметка до 1500; каунт 5–40")
        c.copy(title = title.trim(), note = note, count = count)
    }
    /**
     * An index outside the palette matches no entry. The colors are then unchanged, so edit saves
     * nothing.
     */
    fun editSwatch(id: String, index: Int, name: String, colorHex: String, code: String) = edit(id) { c ->
        val hex = colorHex.removePrefix("#").trim()
        if (name.isBlank() || name.length > 64 || code.length > 48 || !hex.matches(Regex("[A-Fa-f0-9]{6}")))
            throw IllegalArgumentException("Имя до 64, HEX из 6 знаков, код до 48 символов")
        // After the optional '#' is stripped, "FFAA00" is parsed as the integer 0xFFAA00.
        c.copy(colors = c.colors.mapIndexed { i, s -> if (i == index) Swatch(name.trim(), hex.toInt(16), code.trim()) else s })
    }
    fun addSwatch(id: String, name: String, colorHex: String, code: String) = edit(id) { c ->
        val hex = colorHex.removePrefix("#").trim()
        if (c.colors.size >= MAX_COLORS) throw IllegalArgumentException("Уже 48 цветов")
        if (name.isBlank() || name.length > 64 || code.length > 48 || !hex.matches(Regex("[A-Fa-f0-9]{6}")))
            throw IllegalArgumentException("Укажите имя, HEX и необязательный код")
        c.copy(colors = c.colors + Swatch(name.trim(), hex.toInt(16), code.trim()))
    }
    fun replaceColor(id: String, from: Int, to: Int) = edit(id) { c ->
        require(from in c.colors.indices && to in c.colors.indices && from != to)
        // Every cell using from is rewritten to to and loses its mark.
        val out = c.deepCopy(); for (i in out.cells.indices) if (out.cells[i].unsigned() == from) { out.cells[i] = to.toByte(); setMarked(out.marked, i, false) }; out
    }
    fun removeColor(id: String, index: Int) = edit(id) { c ->
        require(c.colors.size > 1 && c.counts()[index] == 0) { "Удалить можно только неиспользуемый цвет, оставив хотя бы один" }
        val out = c.deepCopy()
        // Higher indices shift down so each cell keeps pointing to the same swatch. When index 2
        // is removed, a cell holding 4 becomes 3 and a cell holding 1 stays 1. BLANK cells are
        // skipped.
        for (i in out.cells.indices) if (out.cells[i].unsigned() != BLANK && out.cells[i].unsigned() > index) out.cells[i] = (out.cells[i].unsigned() - 1).toByte()
        selectedColor = 0; focusColor = -1; out.copy(colors = c.colors.filterIndexed { i, _ -> i != index })
    }

    fun markSelectedColor(value: Boolean) {
        val id = selectedId ?: return
        // The color is read before edit launches, so changing the selection afterwards does not
        // affect this action.
        val color = selectedColor; edit(id) { markColor(it, color, value) }
    }
    /**
     * Replaces the marks with a zeroed array of the same size. If no cell was marked, nothing is
     * saved.
     */
    fun resetMarks() { val id = selectedId ?: return; edit(id) { it.copy(marked = ByteArray(it.marked.size)) } }

    fun savePalette(id: String, name: String) = run {
        val chart = book.charts.firstOrNull { it.id == id } ?: throw IllegalStateException("Схема не найдена")
        if (book.palettes.size >= 12 || name.isBlank() || name.length > 80) throw IllegalArgumentException("Не более 12 палитр, название до 80 символов")
        // The palette takes a snapshot of the chart's current colors.
        commit(book.copy(palettes = book.palettes + ThreadPalette(title = name.trim(), colors = chart.colors))); message = "Палитра добавлена в личные"
    }
    fun renamePalette(id: String, name: String) = run { renamePaletteAction(name, id) }
    fun deletePalette(id: String) = run {
        commit(book.copy(palettes = book.palettes.filterNot { it.id == id }))
        message = "Личная палитра удалена; цвета схем сохранены"
    }
    fun theme(value: String) = run { ThemeCoroutine(value, this)() }

    /**
     * The old bitmap is recycled only after the new source has been read, so a failed read keeps
     * the previous photo.
     */
    fun photo(uri: Uri) = run { val source = withContext(Dispatchers.IO) { readImageSource(uri) }; photoSource?.bitmap?.recycle(); photoSource = source; photoPreview = null }
    fun generatePhoto(title: String, w: Int, h: Int, colorCount: Int, paletteId: String?, removeWhite: Boolean) = run {
        // The preview is cleared first, so a failed conversion leaves no stale preview behind.
        photoPreview = null
        if (title.isBlank() || title.length > 80) throw IllegalArgumentException("Название до 80 символов")
        val source = photoSource ?: throw IllegalStateException("Сначала выберите фото")
        // When no saved palette matches paletteId, convertPhoto receives null.
        val palette = book.palettes.firstOrNull { it.id == paletteId }?.colors
        photoPreview = withContext(Dispatchers.Default) { convertPhoto(source, title, w, h, colorCount, palette, removeWhite) }
    }
    fun savePhoto() = run {
        val chart = photoPreview ?: throw IllegalStateException("Сначала создайте предварительную схему")
        if (book.charts.size >= MAX_PATTERNS) throw IllegalArgumentException("В книге уже 40 схем")
        // Saving a converted chart bypasses edit, so it starts with an empty history.
        commit(book.copy(charts = listOf(chart) + book.charts)); selectedId = chart.id; selectedColor = 0; focusColor = -1; workspace = 0; tool = Tool.PIXEL
        photoPreview = null; photoSource?.bitmap?.recycle(); photoSource = null; undo.clear(); redo.clear(); historyChanged(); message = "Новая схема сохранена"
    }
    fun cancelPhoto() { if (!busy) { photoPreview = null; photoSource?.bitmap?.recycle(); photoSource = null } }

    fun readImport(uri: Uri) = run { incomingBook = withContext(Dispatchers.IO) { readImportBook(uri) } }
    fun cancelImport() { if (!busy) incomingBook = null }
    /**
     * Checks the combined chart and palette counts before adding anything. Imported charts get new
     * ids and are appended to the end of the list, unlike created charts, which are prepended.
     */
    fun confirmImport() = run {
        val source = incomingBook ?: return@run
        if (book.charts.size + source.charts.size > MAX_PATTERNS || book.palettes.size + source.palettes.size > 12)
            throw IllegalArgumentException("После импорта больше 40 схем или 12 палитр. Освободите место после сохранения копии.")
        // 71 characters plus the 9-character suffix gives at most 80 characters.
        val charts = source.charts.map { it.deepCopy().copy(id = newId(), title = "${it.title.take(71)} · импорт", createdAt = now(), updatedAt = now(), dirty = false) }
        val palettes = source.palettes.map { it.copy(id = newId(), title = "${it.title.take(71)} · импорт") }
        commit(book.copy(charts = book.charts + charts, palettes = book.palettes + palettes))
        incomingBook = null; message = "Добавлено ${charts.size} схем; исходные схемы и тема сохранены"
    }
    fun readPalette(uri: Uri) = run { incomingPalette = withContext(Dispatchers.IO) { readPaletteFile(uri) } }
    fun cancelPaletteImport() { if (!busy) incomingPalette = null }
    fun confirmPaletteImport(title: String) = run {
        val palette = incomingPalette ?: return@run
        if (book.palettes.size >= 12 || title.isBlank() || title.length > 80) throw IllegalArgumentException("Не более 12 палитр, название до 80 символов")
        // Only the title is replaced; the rest of the read palette is kept as is.
        commit(book.copy(palettes = book.palettes + palette.copy(title = title.trim()))); incomingPalette = null; message = "Палитра сохранена"
    }

    fun export(kind: String, id: String? = selectedId, marks: Boolean = showMarks) = run {
        // When id is null or matches no chart, exportOutput receives a null chart.
        val chart = book.charts.firstOrNull { it.id == id }; val result = withContext(Dispatchers.IO) { exportOutput(kind, chart, marks) }
        // Refreshes the file list and switches to tab 2, where outputs are shown.
        outputs = withContext(Dispatchers.IO){ files.list() }; message = "${result.title} создан"; tab = 2
    }
    fun exportPalette(id: String) = run {
        val palette = book.palettes.firstOrNull { it.id == id } ?: throw IllegalStateException("Палитра не найдена")
        withContext(Dispatchers.IO) { exportPaletteCsv(palette) }; outputs = withContext(Dispatchers.IO){ files.list() }; tab = 2; message = "Палитра CSV создана"
    }
    /**
     * Allowed after a failed load, so the source book can still be saved out.
     */
    fun recovery() = run(true) { withContext(Dispatchers.IO) { recoveryOutput() }; outputs = withContext(Dispatchers.IO){ files.list() }; tab = 2; message = "Исходная книга сохранена без изменений" }
    fun deleteOutput(o: Output) = run(true) {
        if (pendingOutput?.file == o.file) throw IllegalArgumentException("Файл сейчас сохраняется")
        withContext(Dispatchers.IO) { deleteOutputFile(o) }; outputs = withContext(Dispatchers.IO){ files.list() }
    }
    fun report(value: String) { message = value }
    /**
     * Runs on the caller's thread. A null name leaves pendingOutput untouched, while a name with
     * no matching file sets it to null.
     */
    fun restorePendingOutput(name: String?) { if (name != null) pendingOutput = files.list().firstOrNull { it.file.name == name } }
    // A failed write only reports a message.
    fun saveDocument(o: Output, uri: Uri) {
        if (busy) { message = "Дождитесь завершения текущего действия"; return }
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { SaveDocumentCoroutine(this@StitchViewModel, uri, o)() }; message = "Файл сохранён в выбранную папку"
            } catch (e: Exception) { message = "Не удалось сохранить: ${e.message ?: "ошибка файла"}" }
            finally { pendingOutput = null; busy = false }
        }
    }
    fun preview(o: Output, index: Int = 0) = run(true) { applyPreview(o, index) }

    /**
     * The bitmap is recycled before its reference is dropped. The call does nothing while another
     * action is busy.
     */
    fun closePreview() { if (!busy) { previewBitmap?.recycle(); previewBitmap = null; previewOutput = null } }
    override fun onCleared() { photoSource?.bitmap?.recycle(); previewBitmap?.recycle(); super.onCleared() }
}
