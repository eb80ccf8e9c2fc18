package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// App content body: picks the screen to show from the view model state.
@Composable
private fun AppContent(
  model: StitchViewModel,
  onPreview: (Output) -> Unit,
  onOpen: () -> Unit,
  onPalettes: () -> Unit,
  onExport: (Output) -> Unit,
  onSaveCopy: (Output) -> Unit,
  onFilesClose: () -> Unit,
  helpVisible: MutableState<Boolean>,
  padding: PaddingValues,
) {
  Box(Modifier.fillMaxSize().padding(padding)) {
    // Order sets priority: loading hides everything, then help, then preview, then the fatal
    // message, and only one screen shows at a time.
    if (model.loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
    else if (helpVisible.value) HelpScreen(model)
    else if (model.previewOutput != null) PreviewScreen(model, onPreview)
    else if (model.fatal != null && model.tab != 2) {
      Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState())) {
        Info("Не удалось открыть сохранённую книгу: ${model.fatal}\nИсходный файл не перезаписан. Сначала сохраните его для восстановления.")
        Space()
        Action("Сохранить исходный файл", !model.busy) { model.recovery() }
        // Switching to tab 2 leaves this branch, since the fatal check excludes that tab; any
        // other tab brings this message back.
        Action("Открыть файлы", !model.busy) { model.tab = 2 }
      }
    } else if (model.tab == 0 && model.selected != null) Workspace(model, onOpen)
    else if (model.tab == 0) LibraryScreen(model, onOpen)
    else if (model.tab == 1) PalettesScreen(model, onPalettes)
    else FilesScreen(model, onPreview, onExport, onSaveCopy, onFilesClose)
    // Placed after the screen so the Box draws the bar above whichever screen is shown.
    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
  }
}

private fun paletteNameText(paletteName: MutableState<String>): String = paletteName.value

private fun confirmPaletteImportFrom(model: StitchViewModel, paletteName: MutableState<String>) = model.confirmPaletteImport(paletteNameText(paletteName))
