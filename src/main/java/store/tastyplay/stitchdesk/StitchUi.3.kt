package store.tastyplay.stitchdesk

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

private val Warm = lightColorScheme(
    primary = Color(0xFF6B3F2A), secondary = Color(0xFFA6642E), tertiary = Color(0xFF315F58),
    background = Color(0xFFFFFCF7), surface = Color(0xFFFFF8EE), surfaceVariant = Color(0xFFE9D6C2),
    onPrimary = Color.White, onBackground = Color(0xFF2F1E14), onSurface = Color(0xFF2F1E14),
    onSurfaceVariant = Color(0xFF6E5744)
)
private val Sage = lightColorScheme(
    primary = Color(0xFF2F5D3A), secondary = Color(0xFFC46C4E), tertiary = Color(0xFF66515D),
    background = Color(0xFFF8FCF5), surface = Color(0xFFEFF7EA), surfaceVariant = Color(0xFFD7E3D0),
    onPrimary = Color.White, onBackground = Color(0xFF16241A), onSurface = Color(0xFF16241A),
    onSurfaceVariant = Color(0xFF51614A)
)
private val Dark = darkColorScheme(
    primary = Color(0xFFE0BA93), secondary = Color(0xFFFFC39A), tertiary = Color(0xFFBBD9D0),
    background = Color(0xFF14100D), surface = Color(0xFF211A15), surfaceVariant = Color(0xFF3B2D22),
    onPrimary = Color(0xFF2B1708), onBackground = Color(0xFFFFF3E3), onSurface = Color(0xFFFFF3E3),
    onSurfaceVariant = Color(0xFFD8C3B0)
)
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun StitchApp(model: StitchViewModel, save: (Output) -> Unit, share: (Output) -> Unit, open: (Output) -> Unit, photo: () -> Unit, importBook: () -> Unit, importPalette: () -> Unit) {
    // Any theme value other than "sage" or "dark" falls back to Warm.
    MaterialTheme(colorScheme = when (model.book.theme) { "sage" -> Sage; "dark" -> Dark; else -> Warm }) {
        // exports is saveable state, so the export screen survives configuration changes.
        val snack = remember { SnackbarHostState() }; var exports by rememberSaveable { mutableStateOf(false) }
        val focus = LocalFocusManager.current; val keyboard = LocalSoftwareKeyboardController.current
        // Any change of chart, tab, preview or export screen drops focus and hides the keyboard,
        // so no text field keeps focus on a screen that is gone.
        LaunchedEffect(model.selectedId, model.tab, model.previewOutput, exports) {
            focus.clearFocus(force = true); keyboard?.hide()
        }
        // showSnackbar suspends until the snackbar is dismissed, so dismissMessage runs
        // afterwards. A new message restarts the effect and cancels the one on screen.
        LaunchedEffect(model.message) { val msg = model.message; if (msg != null) { snack.showSnackbar(msg); model.dismissMessage() } }
        // Enabled only while something is open. On the bare library, system back passes through to
        // the platform.
        BackHandler(model.selectedId != null || model.previewOutput != null || exports) {
            // Back closes the innermost layer first: preview, then exports, then the open chart
            // through saveAndClose. The arrow in the top bar uses the same order, so change both
            // together.
            if (model.previewOutput != null) model.previewOutput = null else if (exports) exports = false else model.saveAndClose()
        }
        Scaffold(topBar = { TopAppBar(title = { Text(
            when { model.previewOutput != null -> "Предпросмотр"; exports -> "Экспорт PDF/SVG"; model.selectedId != null -> StitchTab.entries[model.tab].title; else -> "Stitch" }
        ) }, navigationIcon = { if (model.selectedId != null || model.previewOutput != null || exports) IconButton({ when { model.previewOutput != null -> model.previewOutput = null; exports -> exports = false; else -> model.saveAndClose() } }, enabled = !model.busy) { Icon(Icons.Default.ArrowBack, "Назад") } }, actions = { if (!exports) IconButton({ exports = true }) { Icon(Icons.Default.Download, "Экспорт") } }) },
            bottomBar = { if (model.previewOutput == null && !exports) when (model.selectedId) { null -> FloatingActionButton({ model.create() }) { Icon(Icons.Default.Add, "Новая схема") }; model.chart?.id -> FloatingActionButton({ model.tapBurn() }) { Icon(Icons.Default.Add, "Сжечь крестик") } } }, snackbarHost = { SnackbarHost(snack) }, containerColor = MaterialTheme.colorScheme.background
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                model.previewOutput?.let { output -> PdfViewer(output) {
                    // EDITOR_PDF is labelled "Фото". Other outputs show their 1-based position in
                    // Output.entries, so the first entry reads "1".
                    Surface(Modifier.align(Alignment.BottomCenter), color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) { Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) { Text((if (output == Output.EDITOR_PDF) "Фото" else Output.entries.indexOf(output) + 1).toString()); Spacer(Modifier.width(8.dp)); TextButton({ save(output) }) { Text("Сохранить") }; Button({ share(output) }) { Text("Отправить") } } }
                } } ?: if (exports) ExportsScreen(model, save, share, open) else when (model.selectedId) { null -> LibraryScreen(model, photo, importPalette, share, exports = { exports = true }, importBook = importBook); model.chart?.id -> EditorScreen(model); else -> {} }
                // While busy, this layer swallows every pointer change so the screens underneath
                // get no taps. The loop runs until the overlay leaves composition.
                if (model.busy) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .28f)).pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } }, Alignment.Center) { CircularProgressIndicator() }
            }
        }
        // Totals add current and incoming counts and show them against 40 charts and 12 palettes.
        // This dialog does not itself enforce those limits.
        model.incomingBook?.let { incoming -> Confirm("Добавить копию книги?", "В файле ${incoming.charts.size} схем и ${incoming.palettes.size} палитр. Будут добавлены независимые копии с отметками. Текущие ${model.book.charts.size} схем и тема сохранятся. После импорта: ${model.book.charts.size + incoming.charts.size}/40 схем, ${model.book.palettes.size + incoming.palettes.size}/12 палитр.", { model.cancelImport() }, model::confirmImport) }
        // The name is remembered per imported id, so a new import starts from its own title. A
        // blank name leaves the confirm button doing nothing.
        model.incomingPalette?.let { imported -> var name by remember(imported.id) { mutableStateOf(imported.title) }; FormDialog("Палитра из CSV", { model.cancelPaletteImport() }, { if (name.isNotBlank()) model.confirmPaletteImport(name) }, enabled = !model.busy) { Info("${imported.colors.size} цветов. Схемы не меняются; палитра добавится к личным."); Field("Название", name, { name = it }); imported.colors.take(5).forEach { Text("${it.name} · ${it.rgb.hex()} · ${it.code}") } } }
        // The photo dialog shows only on the library, never over an open chart.
        if (model.photoSource != null && model.selectedId == null) PhotoDialog(model)
    }
}
