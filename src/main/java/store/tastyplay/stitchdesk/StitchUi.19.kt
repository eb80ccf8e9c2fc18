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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun FilesScreen(
    model: StitchViewModel,
    onOpen: (Output) -> Unit,
    onShare: (Output) -> Unit,
    onExport: (Output) -> Unit,
    onAction: () -> Unit
) {
    // Output file waiting for delete confirmation, null while no dialog is shown
    var deleteTarget by remember { mutableStateOf<Output?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The 60-file and 100 MiB figures are display text only; nothing on this screen enforces
        // them.
        item { Text("Копии и документы", style = MaterialTheme.typography.headlineSmall); Text("${model.outputs.size}/60 файлов · до 100 МиБ") }
        // Export actions are hidden while a fatal error is set. The panel and file list below
        // still show.
        if (model.fatal==null) {
            // Both actions are disabled while the model is busy, so a second export cannot start
            // mid-run.
            item { Action("Копия всех схем и отметок", !model.busy) { model.export("book") } }
            item { OutlinedButton(onAction, Modifier.fillMaxWidth(), enabled=!model.busy) { Text("Открыть нужную страницу") } }
        }
        item { CracksPanel() }
        // Rows are keyed by file path so each card keeps its identity when files are added or
        // removed. Two outputs with the same path would make LazyColumn throw on the duplicate
        // key.
        items(model.outputs, key={it.file.path}) { output ->
            Card {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment=Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Description, null)
                    Column(Modifier.weight(1f).padding(horizontal=10.dp)) { Text(output.file.name, fontWeight=FontWeight.SemiBold, maxLines=1, overflow=TextOverflow.Ellipsis); Text("${output.file.extension.uppercase()} · ${output.modified.size} байт") }
                    TextButton({onOpen(output)}) { Text("Файл") }
                    TextButton({onShare(output)}) { Icon(Icons.Outlined.Share,null) }
                    TextButton({onExport(output)}) { Icon(Icons.Outlined.Save,null) }
                    // Deleting only marks the file here; the confirmation dialog below runs the
                    // actual delete.
                    IconButton({deleteTarget=output}) { Icon(Icons.Outlined.DeleteOutline,"Удалить файл") }
                }
            }
        }
        // This hint is shown only when the list is empty, below the header items.
        if (model.outputs.isEmpty()) item { Text("Файлы, созданные проверенными команами, будут готовы и для скачивания, и для копирования в Hook INSTINCT.", color=MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // The dialog stays composed while deleteTarget is non-null. Cancelling clears it.
    deleteTarget?.let { output ->
        Confirm(
            "Удалить выходной файл?",
            "Схемы и отметки в книге останутся. Удалится только ${output.file.name}. Его можно создать заново.",
            { deleteTarget=null },
            { model.deleteOutput(output) }
        )
    }
}
