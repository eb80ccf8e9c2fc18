package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the create dialog: name and size fields, the hint text and the palette chooser.
@Composable
private fun ColumnScope.CreateDialogFields(
    model: StitchViewModel,
    name: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>,
    palette: MutableState<String>
) {
    Field("Название", name.value, { name.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row evenly between width and height.
        Box(Modifier.weight(1f)) { Field("Ширина, клетки", width.value, { width.value = it }, true) }
        Box(Modifier.weight(1f)) { Field("Высота, клетки", height.value, { height.value = it }, true) }
    }
    // This text only states the 8 to 256 range; nothing here checks it.
    Text("Каждая сторона от 8 до 256. Цвета можно изменить позже.")
    // Without palettes the chooser is not shown and palette keeps its current value; an id not in
    // the list is labelled "Базовая".
    if (model.book.palettes.isNotEmpty()) Choice(
        palette.value, model.book.palettes.map { it.id },
        { id -> model.book.palettes.firstOrNull { it.id == id }?.title ?: "Базовая" },
        { palette.value = it })
}
