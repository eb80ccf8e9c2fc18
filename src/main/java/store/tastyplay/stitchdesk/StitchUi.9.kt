package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt

// Keeps the height field in proportion to the source image for the entered width.
private fun updatePreviewHeight(
    source: ImageSource,
    widthText: MutableState<String>,
    heightText: MutableState<String>
) {
    // Unparsable width falls back to 48; a 200×100 source then gives height 24.
    val width = widthText.value.toIntOrNull() ?: 48
    heightText.value = (width.toFloat() * source.height / source.width).roundToInt().toString()
}

private fun requestPhoto(
    sources: List<Any>,
    model: StitchViewModel,
    selectedSources: MutableState<List<Any>>,
    title: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>,
    colorCount: MutableState<String>,
    prompt: MutableState<String>,
    sameRules: MutableState<Boolean>
) {
    // Records which sources this request used so the confirm button can check they still match.
    selectedSources.value = sources
    // Unparsable numbers are sent as 0, and an empty prompt as null.
    model.generatePhoto(
        title.value,
        width.value.toIntOrNull() ?: 0,
        height.value.toIntOrNull() ?: 0,
        colorCount.value.toIntOrNull() ?: 0,
        prompt.value.ifEmpty { null },
        sameRules.value
    )
}

@Composable
private fun PhotoDialogConfirmButton(
    model: StitchViewModel,
    sources: List<Any>,
    selectedSources: MutableState<List<Any>>
) {
    // Saving is allowed only for a finished preview built from this same source list, so a preview
    // for other sources can't be saved.
    TextButton(
        onClick = { model.savePhoto() },
        enabled = model.photoPreview != null && selectedSources.value == sources && !model.busy
    ) { Text("Сохранить") }
}

@Composable
private fun Workspace(model: StitchViewModel, onPrint: () -> Unit) {
    val chart = model.selected ?: return
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = model.workspace) {
            listOf("Рисунок", "Вышиваю", "Нитки", "Печать").forEachIndexed { index, label ->
                Tab(
                    selected = model.workspace == index,
                    onClick = {
                        if (!model.busy) {
                            // Tab switches are ignored while busy. Each switch clears the colour
                            // focus and picks MARK only for tab 1, otherwise PIXEL.
                            model.workspace = index
                            model.focusColor = -1
                            model.tool = if (index == 1) Tool.MARK else Tool.PIXEL
                        }
                    },
                    text = { Text(label) }
                )
            }
        }
        when (model.workspace) {
            // Tabs 0 and 1 share the editor; tab 3 reaches the print screen through else.
            0, 1 -> Editor(model, chart)
            2 -> ChartColors(model, chart)
            else -> PrintScreen(model = model, chart = chart)
        }
    }
}
