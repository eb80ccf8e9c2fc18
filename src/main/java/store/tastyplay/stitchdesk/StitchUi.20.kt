package store.tastyplay.stitchdesk

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// The preview screen shows the rendered page with its page controls and a button that acts on
// the previewed output. Nothing is shown until both the output and its bitmap are available.

@Composable
private fun PreviewScreen(
    model: StitchViewModel,
    onSave: (Output) -> Unit,
) {
    // If either value is null, nothing is drawn.
    val output = model.previewOutput ?: return
    val bitmap = model.previewBitmap ?: return
    Column(
        Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = output.title, style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Paging is blocked on the first page and while the model is busy, so a new page
            // request cannot start while another is in progress.
            IconButton(
                onClick = { model.preview(output, model.previewPage - 1) },
                enabled = model.previewPage > 0 && !model.busy,
                content = { Icon(Icons.AutoMirrored.Filled.NavigateBefore, null) },
            )
            // Shows the zero-based index as one-based. Index 0 of 4 pages reads "1 / 4".
            Text(
                text = "${model.previewPage + 1} / ${model.previewPages}",
            )
            // previewPage is zero-based, so the last page is previewPages - 1. With 3 pages, index
            // 2 gives 2 + 1 < 3, which is false, so Next is disabled.
            IconButton(
                onClick = { model.preview(output, model.previewPage + 1) },
                enabled = model.previewPage + 1 < model.previewPages && !model.busy,
                content = { Icon(Icons.AutoMirrored.Filled.NavigateNext, null) },
            )
            // Saves the whole previewed output, not only the page shown.
            OutlinedButton(
                onClick = { onSave(output) },
                enabled = !model.busy,
                content = {
                    Icon(Icons.Default.SaveAlt, null)
                    Text("Сохранить PDF", Modifier.padding(start = 8.dp))
                },
            )
        }
        // weight(1f) lets the page take the height left between the controls and the caption. Fit
        // keeps the whole page visible without cropping.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription =
                "Весь созданный документ, страница ${model.previewPage + 1}",
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFFE5E5DF)),
            contentScale = ContentScale.Fit,
        )
        Text(
            "Предпросмотр вашего файла. Для печати сохраните PDF в выбранную папку.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
