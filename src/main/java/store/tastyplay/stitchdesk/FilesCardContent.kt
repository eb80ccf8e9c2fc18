/*
 * Renders one output's card: its title, file name and size, then buttons to save, share, open or
 * delete it. Each click handler is a small action object wrapped in remember and keyed on the
 * values it captures, so recomposition reuses the same handler until those values change. Every
 * button is disabled while model.busy is true.
 */
package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FilesCardContent(
    output: Output,
    model: StitchViewModel,
    save: (Output) -> Unit,
    share: (Output) -> Unit,
    open: (Output) -> Unit,
    deleting: MutableState<Output?>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(output.title, style = MaterialTheme.typography.titleSmall)
        Text(output.file.name, style = MaterialTheme.typography.bodySmall)
        // Integer division rounds down, so a 1500-byte file shows 1 and any file under 1024 bytes
        // shows 0.
        Text("${output.file.length() / 1024} КиБ", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Weight 1f on both buttons splits the row's width evenly between them.
            OutlinedButton(
                onClick = remember(save, output) { SaveOutputAction(save, output) },
                modifier = Modifier.weight(1f),
                enabled = !model.busy,
            ) { Text("Сохранить") }
            OutlinedButton(
                onClick = remember(share, output) { ShareOutputAction(share, output) },
                modifier = Modifier.weight(1f),
                enabled = !model.busy,
            ) { Text("Поделиться") }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Sends PDF and PNG outputs to model.preview and every other type to the open
            // callback.
            TextButton(
                onClick = remember(output, model, open) { OpenOutputAction(output, model, open) },
                enabled = !model.busy,
            ) { Text("Открыть") }
            // Only records the output in deleting; no file is removed here.
            TextButton(
                onClick = remember(output) { DeleteOutputAction(output, deleting) },
                enabled = !model.busy,
            ) { Text("Удалить") }
        }
    }
}
