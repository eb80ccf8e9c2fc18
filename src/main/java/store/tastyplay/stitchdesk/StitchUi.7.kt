package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Диалог построения схемы из фото; ничего не показывает, пока фото не выбрано.
@Composable
private fun PhotoDialog(model: StitchViewModel) {
    val source = model.photoSource
    // Nothing is drawn until a photo is chosen, so the rest of the body can use source as
    // non-null.
    if (source == null) return

    // Название и размеры сбрасываются при смене фото; палитра, зерно и фон — нет.
    var name by remember(source) { mutableStateOf("Схема из фото") }
    // The default width is 48, which is also the factor in the height formula below.
    var stitchesText by remember(source) { mutableStateOf("48") }
    // The height keeps the photo's aspect ratio at 48 stitches. For example, a 600×800 photo gives
    // 800·48/600 = 64 rows. The result is clamped to 8..256.
    var rowsText by remember(source) {
        mutableStateOf(
            (source.height * 48f / source.width).roundToInt().coerceIn(8, 256).toString()
        )
    }
    // These three are not keyed on source, so they survive a change of photo.
    var paletteText by remember { mutableStateOf("12") }
    var seedText by remember { mutableStateOf("") }
    var skipBackground by remember { mutableStateOf(false) }

    // This stays null until the first successful build, and Create stays disabled while it is
    // null.
    var cells by remember { mutableStateOf<List<Any>?>(null) }

    fun commonParams(): PhotoType? {
        val stitches = stitchesText.toIntOrNull() ?: return null
        val rows = rowsText.toIntOrNull() ?: return null
        val colors = paletteText.toIntOrNull() ?: return null
        // Non-numeric or out-of-range input gives null, so no rebuild runs and the preview keeps
        // its last cells.
        if (stitches !in 8..256 || rows !in 8..256 || colors !in 2..40) return null
        return PhotoType(
            name = name.trim(),
            stitches = stitches,
            rows = rows,
            paletteColors = colors,
            skipBackground = skipBackground,
            seed = seedText.toIntOrNull(),
            iron = currentIron(model, source),
        )
    }

    // This runs from the LaunchedEffect keyed on params. A changed key cancels a running build, so
    // only the latest values write cells.
    suspend fun rebuildPreview(photoType: PhotoType) {
        cells = MosaicPatternMaker(photoType)
            .make(source.pixels, source.width, source.height)
    }

    // A blank or non-numeric seed is passed on as null.
    suspend fun rebuildCurrent() {
        val photoType = commonParams() ?: return
        rebuildPreview(photoType)
    }

    // все вводимые параметры; любое их изменение пересчитывает превью
    val params = listOf<Any>(name, stitchesText, rowsText, paletteText, seedText, skipBackground)

    // Create uses params[0], the name. A blank name falls back to the default title.
    AlertDialog(
        onDismissRequest = model::cancelPhoto,
        confirmButton = {
            TextButton(
                onClick = {
                    val readyCells = cells ?: return@TextButton
                    model.createAsSmartSchema(
                        name = (params[0] as String).trim().ifBlank { "Схема из фото" },
                        cells = readyCells,
                    )
                },
                enabled = !model.busy && cells != null,
            ) {
                Text("Создать")
            }
        },
        dismissButton = {
            TextButton(onClick = model::cancelPhoto, enabled = !model.busy) {
                Text("Отмена")
            }
        },
        title = { Text("Схема из фото") },
        text = {
            val fields = listOf<@Composable () -> Unit>(
                {
                    KlubokTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = "Название",
                    )
                },
                {
                    KlubokTextField(
                        value = stitchesText,
                        onValueChange = { stitchesText = it },
                        label = "Ширина",
                        innerDp = 11,
                        keyboardType = KeyboardType.Number,
                    )
                },
                {
                    KlubokTextField(
                        value = rowsText,
                        onValueChange = { rowsText = it },
                        label = "Высота",
                        innerDp = 11,
                        keyboardType = KeyboardType.Number,
                    )
                },
                {
                    KlubokTextField(
                        value = paletteText,
                        onValueChange = { paletteText = it },
                        label = "Цвета",
                        innerDp = 11,
                        keyboardType = KeyboardType.Number,
                    )
                },
            )

            val spans = { span3: GridSpan -> listOf(GridSpan.Span2, GridSpan.Span2, GridSpan.Span1, span3) }

            LaunchedEffect(params) { rebuildCurrent() }

            Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                Text(
                    "подгоняем фото под штучки Perler",
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Klubok.Ink2,
                )
                // The swatch is the first pixel of row it, so it must stay below source.height.
                FormatCard(
                    photoType = currentIron(model, source),
                    onEdit = model::editPhotoIron,
                    swatch = { source.pixels[it * source.width] },
                )
                PhotoPreview(
                    pixels = source.pixels,
                    width = source.width,
                    height = source.height,
                    cells = cells,
                    colors = model.engine.colors,
                )
                KlubokCreamCard {
                    // The spans are given one per field, in the same order as fields.
                    SpanGrid(
                        fields,
                        spans = { spans(GridSpan.Span1) },
                        gap = 6.dp,
                        verticalGap = 8.dp,
                    )
                }
                StyledSwitch(
                    checked = skipBackground,
                    onCheckedChange = { skipBackground = it },
                    title = "вырезать фон",
                    subtitle = "пиксели фона не становятся частью набора",
                )
                Text(
                    "зерно палитры",
                    style = MaterialTheme.typography.labelMedium,
                    color = Klubok.Warm,
                )
                KlubokTextField(
                    value = seedText,
                    onValueChange = { seedText = it },
                    label = "seed",
                    keyboardType = KeyboardType.Number,
                )
            }
        },
    )
}
