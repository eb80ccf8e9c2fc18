package store.tastyplay.stitchdesk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the chart's colours three per page, each with its symbol, stitch counts and a menu; every
 * menu action opens one of the dialogs below.
 */
@Composable
private fun ChartColors(
    model: StitchViewModel,
    chart: Chart,
) {
    // Keyed on chart.id, so opening another chart starts again at the first page.
    var page by remember(chart.id) { mutableIntStateOf(0) }
    var editSwatch by remember { mutableStateOf<Int?>(null) }
    var newSwatch by remember { mutableStateOf(false) }
    var savePalette by remember { mutableStateOf(false) }
    var replaceSwatch by remember { mutableStateOf<Int?>(null) }
    var removeSwatch by remember { mutableStateOf<Int?>(null) }
    val swatchesPerPage = 3
    // Ceiling division: 7 colours give (7 + 2) / 3 = 3 pages, the last holding one colour.
    val pageCount = (chart.colors.size + swatchesPerPage - 1) / swatchesPerPage
    // Keep the page valid after colours were added or removed.
    page = page.coerceIn(0, pageCount - 1)
    // Both lists are read by colour index, in the same order as chart.colors.
    val counts = chart.counts()
    val markedCounts = chart.markedCounts()
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Нитки и символы", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Названия и коды ваши; HEX приблизительно показывает цвет.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Adding is disabled once the chart has 48 colours, or while the model is busy.
            OutlinedButton(
                onClick = { newSwatch = true },
                enabled = chart.colors.size < 48 && !model.busy,
                modifier = Modifier.weight(1f),
            ) { Text("Добавить цвет") }
            OutlinedButton(
                onClick = { savePalette = true },
                enabled = !model.busy,
                modifier = Modifier.weight(1f),
            ) { Text("Сохранить палитру") }
        }
        // Page 1 shows indices 3, 4 and 5. Indices stay absolute, so symbols, counts and menu
        // actions match the chart colour.
        chart.colors
            .indices
            .drop(page * swatchesPerPage)
            .take(swatchesPerPage)
            .forEach { index ->
            var menu by remember(index) { mutableStateOf(false) }
            val color = chart.colors[index]
            Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The OR forces full alpha onto the colour's rgb value, so the swatch is
                    // always drawn opaque.
                    Box(
                        Modifier
                            .size(38.dp)
                            .background(Color(0xFF000000.toInt() or color.rgb), RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Weighted luma decides whether the symbol is drawn dark or light.
                        val brightness =
                            (color.rgb shr 16 and 0xFF) * 299 +
                                (color.rgb shr 8 and 0xFF) * 587 +
                                (color.rgb and 0xFF) * 114
                        // The weighted sum runs from 0 to 255 * 1000 = 255_000, so 145_000 is
                        // about 57% brightness. Pure yellow gives 226_695 and a black symbol; pure
                        // blue gives 29_070 and a white one.
                        Text(
                            SYMBOLS[index].toString(),
                            color = if (brightness > 145_000) Color.Black else Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        Text(color.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${color.code.ifBlank { "Код не задан" }} · ${hex(color.rgb)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "${counts[index]} стежков · ${markedCounts[index]} отмечено",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Box {
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Default.MoreVert, "Действия цвета ${SYMBOLS[index]}")
                        }
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(text = { Text("Изменить цвет/символ") },
                                onClick = { menu = false; editSwatch = index })
                            // Replacing needs at least one other colour to move the stitches to.
                            DropdownMenuItem(text = { Text("Заменить нитки") },
                                enabled = chart.colors.size > 1,
                                onClick = { menu = false; replaceSwatch = index })
                            // Only a colour with no stitches can be removed, so no cell loses its
                            // symbol.
                            DropdownMenuItem(text = { Text("Убрать неиспользуемый") },
                                enabled = counts[index] == 0,
                                onClick = { menu = false; removeSwatch = index })
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { page = page - 1 }, enabled = page > 0) {
                Icon(Icons.AutoMirrored.Default.KeyboardArrowLeft, "Предыдущие цвета")
            }
            Text("${page + 1} / $pageCount · всего ${chart.colors.size}")
            IconButton(onClick = { page = page + 1 },
                enabled = page + 1 < pageCount) {
                Icon(Icons.AutoMirrored.Default.KeyboardArrowRight, "Следующие цвета")
            }
        }
        Text(
            "Замена цвета снимает отметки изменённых клеток. Последние 30 действий " +
                "можно отменить до закрытия схемы.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // An index opens the dialog for that colour; null opens it to add a new one.
    editSwatch?.let {
        SwatchDialog(model, chart, it) { editSwatch = null }
    }
    if (newSwatch) {
        SwatchDialog(model, chart, null) { newSwatch = false }
    }
    if (savePalette) {
        var name by remember { mutableStateOf("${chart.title} · цвета") }
        var started by remember { mutableStateOf(false) }
        // The palette count is taken once, when the dialog first appears, so later growth can be
        // measured against it.
        val before = remember { mutableIntStateOf(model.book.palettes.size) }
        // Close the dialog once the started save has added a palette.
        LaunchedEffect(model.book.palettes.size) {
            if (started && model.book.palettes.size > before.intValue) savePalette = false
        }
        // Confirm needs a non-blank name of at most 80 characters and fewer than 12 saved
        // palettes.
        FormDialog(
            "Сохранить личную палитру",
            { savePalette = false },
            {
                // Set before the call, so the effect above treats the next rise in palette count
                // as this save.
                started = true
                model.savePalette(chart, name)
            },
            enabled = !model.busy && name.isNotBlank() && name.length <= 80 &&
                model.book.palettes.size < 12,
        ) {
            OutlinedTextField(
                name,
                { name = it },
                label = { Text("Название палитры") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Палитра сохранится как независимая запись. Удаление символов из " +
                "схемы этот каталог не меняет.", style = MaterialTheme.typography.bodySmall)
        }
    }
    // The default target is the first other colour: index 0 defaults to 1, any other index to 0.
    replaceSwatch?.let { index ->
        var target by remember { mutableIntStateOf(if (index == 0 && chart.colors.size > 1) 1 else 0) }
        // Confirming closes the dialog straight away. Replacing a colour with itself is blocked by
        // the enabled check.
        FormDialog(
            "Заменить стежки ${SYMBOLS[index]}",
            { replaceSwatch = null },
            { model.replaceSwatch(chart, index, target); replaceSwatch = null },
            confirmLabel = "Заменить",
            enabled = !model.busy && target != index,
        ) {
            Text("На что заменить")
            chart.colors.indices.filter { it != index }.forEach { option ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(target == option, { target = option })
                    Text("${SYMBOLS[option]}  ${chart.colors[option].name} (${chart.colors[option].short})")
                }
            }
            Text("Клетки сохранят геометрию, но все отметки выбранного цвета откроются " +
                "заново. Действие можно отменить.", style = MaterialTheme.typography.bodySmall)
        }
    }
    removeSwatch?.let { index ->
        Confirm(
            title = "Убрать цвет?",
            text = "Удаляется только неиспользуемый цвет ${chart.colors[index].name}. " +
                "Символы следующих цветов сдвинутся; рисунок сохранится.",
            onDismiss = { removeSwatch = null },
            onConfirm = { model.removeUnusedSwatch(chart, index) },
        )
    }
}
