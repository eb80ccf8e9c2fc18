package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Palette list with the CSV import action and the rename/delete dialogs for a selected palette.
@Composable private fun PalettesScreen(model: StitchViewModel, onImport: () -> Unit) {
    val confirmingPaletteDelete = remember { mutableStateOf<ThreadPalette?>(null) }
    var editingPalette by remember { mutableStateOf<ThreadPalette?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Личные палитры", style = MaterialTheme.typography.headlineSmall); Text("${model.book.palettes.size}/12 · до 48 цветов в каждой") }
        item { Action("Импортировать палитру CSV", !model.busy, onImport) }
        item { Section("Системные справочники не редактируются или не удаляются; удаление личной палитры отдельно просит подтверждение.") }
        // Rows are keyed by id so they keep their identity when palettes are removed or renamed.
        items(model.book.palettes, key = { it.id }) { palette ->
            Card { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(palette.title, fontWeight = FontWeight.Bold); Text("${palette.colors.size} цветов"); Row {
                    TextButton(enabled = !model.busy, onClick = { editingPalette = palette }) { Text("Переимен.") }
                    TextButton(enabled = !model.busy, onClick = { confirmingPaletteDelete.value = palette }) { Text("Удалить") }
                }
            } }
        }
        if (model.book.palettes.isEmpty()) item { Section("У вас пока нет личных палитр. Импортируйте первую CSV, чтобы начать.") }
    }
    // Deletion runs only from the confirm action. Dismissing just clears the pending palette.
    confirmingPaletteDelete.value?.let { p -> Confirm("Удалить личную палитру?", "Цвета готовых схем останутся. Удалится только личная палитра ${p.title}.", { confirmingPaletteDelete.value = null }) { model.deletePaletteConfirmed(p) } }
    // The title state is keyed by palette id, so opening another palette starts from that
    // palette's own title.
    editingPalette?.let { palette ->
        val title = remember(palette.id) { mutableStateOf(palette.title) }
        // After a save was submitted, the dialog closes once the book shows the trimmed new title.
        val saving = remember { mutableStateOf(false) }
        // Re-runs whenever the palette list changes, and closes the dialog only if a save is
        // pending and the stored title equals the trimmed input. A failed save never closes it,
        // because the callback clears the pending flag.
        LaunchedEffect(model.book.palettes) {
            if (saving.value &&
                model.book.palettes.firstOrNull { it.id == palette.id }?.title == title.value.trim()
            ) editingPalette = null
        }
        // The flag is set before the call so that a list update arriving during the save can close
        // the dialog.
        val submit = {
            saving.value = true
            model.renamePalette(palette, title.value) { if (!it) saving.value = false }
        }
        // The limit of 80 counts the untrimmed input, surrounding spaces included. The dialog
        // stays disabled while the model is busy.
        FormDialog("Имя палитры", { editingPalette = null }, submit, enabled = !model.busy && title.value.isNotBlank() && title.value.length <= 80) {
            Field("Название", title.value, { title.value = it })
        }
    }
}
