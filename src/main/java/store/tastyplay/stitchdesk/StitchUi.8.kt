package store.tastyplay.stitchdesk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Scrollable body of the photo dialog: the preview (or the picked image), the title and
// size fields, the palette choice, the colour count, the background option and the
// button that builds a preview chart.
@Composable
private fun PhotoDialogContent(
    model: StitchViewModel,
    source: ImageSource,
    titleState: MutableState<String>,
    widthState: MutableState<String>,
    heightState: MutableState<String>,
    params: List<Any?>,
    paletteIdState: MutableState<String>,
    colorCountState: MutableState<String>,
    dropBackgroundState: MutableState<Boolean>,
    previewParamsState: MutableState<List<Any?>?>,
) {
    // The height cap with scrolling keeps the whole form inside the dialog.
    Column(
        modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The let block always yields a non-null value, so the picked bitmap is shown only while
        // no preview exists.
        model.photoPreview?.let { preview ->
            SmallChart(preview, Modifier.fillMaxWidth().height(180.dp))
            Text(
                "${preview.width} × ${preview.height} · ${preview.colors.size} цветов · ${preview.stitchCount()} стежков",
            )
        } ?: Image(
            source.bitmap.asImageBitmap(),
            "Выбранное изображение",
            Modifier.fillMaxWidth().height(140.dp),
            contentScale = ContentScale.Fit,
        )
        Field("Название", titleState.value, { titleState.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                Field("Ширина", widthState.value, { widthState.value = it }, true)
            }
            Box(Modifier.weight(1f)) {
                Field("Высота", heightState.value, { heightState.value = it }, true)
            }
        }
        OutlinedButton(onClick = { fitSizeToSource(source, widthState, heightState) }) {
            Text("Пропорции как у фото")
        }
        // The empty id is placed first, so colours from the photo are offered before any palette
        // from the book.
        Choice(
            paletteIdState.value,
            listOf("") + model.book.palettes.map { it.id },
            { id ->
                // An empty id stands for the colours taken from the photo itself.
                if (id.isEmpty()) {
                    "Цвета из фото"
                } else {
                    // An id with no matching palette gets an empty label.
                    model.book.palettes.firstOrNull { it.id == id }?.title ?: ""
                }
            },
            { paletteIdState.value = it },
        )
        // The colour count only matters when colours come from the photo; a chosen palette hides
        // the field.
        if (paletteIdState.value.isEmpty()) {
            Field("Цветов, 2–48", colorCountState.value, { colorCountState.value = it }, true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(dropBackgroundState.value, { dropBackgroundState.value = it })
            Text("Убрать почти белый фон")
        }
        Text(
            "Размер 8–256 с каждой стороны. Цвета приблизительные. Фото не хранится; сохраняются клетки и палитра.",
            style = MaterialTheme.typography.bodySmall,
        )
        // A preview is stale once the current params list differs from the one saved when it was
        // built. List equality is element by element, so any edited field shows this notice until
        // a new preview is built.
        if (model.photoPreview != null && previewParamsState.value != params) {
            Text("Параметры изменились: соберите новый предварительный вариант.")
        }
        // Disabled while the model is busy, so a second build cannot start before the first ends.
        Action("Собрать предварительную схему", !model.busy, {
            buildPhotoPreview(
                params,
                model,
                previewParamsState,
                titleState,
                widthState,
                heightState,
                colorCountState,
                paletteIdState,
                dropBackgroundState,
            )
        })
    }
}
