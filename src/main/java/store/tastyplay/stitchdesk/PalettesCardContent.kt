/*
 * Lays out one thread palette as a padded column: its title, a line with its color count, and a
 * row of three buttons. Export calls the model directly through PalettesExportAction. Rename and
 * delete only put the palette into the shared rename or delete state for other code to observe.
 * All three buttons are disabled while model.busy is true.
 */
package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PalettesCardContent(
    private val palette: ThreadPalette,
    private val model: StitchViewModel,
    private val rename: MutableState<ThreadPalette?>,
    private val delete: MutableState<ThreadPalette?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(14.dp)) {
            Text(palette.title, style = MaterialTheme.typography.titleMedium)
            // The count is palette.colors.size, so a palette with 24 colors shows 24.
            Text("${palette.colors.size} цветов · самостоятельная палитра")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on model and palette, so a new palette object gets a fresh handler.
                val onExport = remember(model, palette) { PalettesExportAction(model, palette) }
                TextButton(onClick = onExport, enabled = !model.busy) {
                    Text("CSV")
                }
                // Keyed only on palette, so the rename state held from the first composition for
                // that palette is kept.
                val onRename = remember(palette) { PalettesRenameAction(palette, rename) }
                TextButton(onClick = onRename, enabled = !model.busy) {
                    Text("Переименовать")
                }
                val onDelete = remember(palette) { PalettesDeleteAction(palette, delete) }
                TextButton(onClick = onDelete, enabled = !model.busy) {
                    Text("Удалить")
                }
            }
        }
    }
}
