package store.tastyplay.stitchdesk

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// The details dialog for a chart, with its editable title, note and count fields and its save action.
@Composable
private fun DetailsDialog(model: StitchViewModel, chart: Chart, close: () -> Unit) {
    // Keyed on chart.id, so typed values survive updates to the same chart and reset only when a
    // different chart is shown.
    var title by remember(chart.id) { mutableStateOf(chart.title) }
    var note by remember(chart.id) { mutableStateOf(chart.note) }
    var count by remember(chart.id) { mutableStateOf(chart.count.toString()) }
    var saving by remember { mutableStateOf(false) }
    // Closes once the saved chart reflects the entered values.
    LaunchedEffect(model.busy, chart.updatedAt) {
        // If the save leaves the chart unchanged or different, nothing matches and the dialog
        // stays open.
        if (saving && !model.busy && chart.title == title.trim() && chart.note == note &&
            chart.count == count.toIntOrNull()) close()
    }
    // Unparseable count becomes 0, outside 5..40, which disables saving.
    val valid = !model.busy && title.isNotBlank() && title.length <= 80 && note.length <= 1500 &&
        (count.toIntOrNull() ?: 0) in 5..40
    FormDialog("Сведения о схеме", close, { saving = true; model.editDetails(chart.id, title, note, count.toIntOrNull() ?: 0) }, enabled = valid) {
        Field("Название, до 80", title, { title = it })
        Field("Заметка, до 1500", note, { note = it }, lines = 3)
        Field("Каунт, крестиков на дюйм", count, { count = it }, flag = true)
        Text("Каунт 5–40. Размер вычисляется без припусков; расход ниток не рассчитывается.")
    }
}
