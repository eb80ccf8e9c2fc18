package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PrintScreen(model: StitchViewModel, chart: Chart) {
    // The column scrolls so the export buttons stay reachable when the text does not fit on a
    // short screen.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Печатная схема", style = MaterialTheme.typography.headlineSmall)
        Space()
        Info(
            "${chart.title}\n${chart.width} × ${chart.height} крестиков · ${chart.stitchCount()} стежков.\n" +
                "PDF: общий вид, полная легенда и крупные фрагменты 42 × 56 с координатами."
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox keeps no local state; it reads and writes model.showMarks, so the model
            // holds the choice.
            Checkbox(model.showMarks, { model.showMarks = it })
            Text("Включать отметки прогресса")
        }
        // All three exports receive the same !model.busy value, so they are offered or withheld
        // together.
        Action("Создать PDF для печати", !model.busy) { model.export("pdf") }
        Action("Создать PNG с легендой", !model.busy) { model.export("png") }
        Action("Нитки и стежки CSV", !model.busy) { model.export("csv") }
        Space()
        Text(
            "Готовые файлы появятся в разделе «Файлы». Для переноса всех схем и отметок сохраните там копию книги.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
