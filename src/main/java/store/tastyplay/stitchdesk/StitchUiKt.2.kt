package store.tastyplay.stitchdesk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Chosen per button and passed to onOpenChart after the model call.
 */
internal enum class ChartOpenMode { EDIT, PLAY }
@Composable
private fun LibraryScreen(
    model: StitchViewModel,
    modifier: Modifier,
    onOpenChart: (ChartOpenMode) -> Unit,
    onOpenBook: () -> Unit,
) {
    var showSchemaChooser by remember { mutableStateOf(false) }
    var showPatternChooser by remember { mutableStateOf(false) }
    // Every action below is disabled while model.busy, so no second request can start before the
    // current one ends.
    LazyColumn(
        modifier = modifier.testTag("library-screen"),
        contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header") {
            LibraryHeader(model = model, onOpenBook = onOpenBook)
        }
        item(key = "actions") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Opens the pattern chooser dialog, not the schema chooser.
                Button(
                    onClick = { showPatternChooser = true },
                    enabled = !model.busy,
                    modifier = Modifier.weight(1f),
                ) { Text("Схема", maxLines = 2, overflow = TextOverflow.Ellipsis) }
                OutlinedButton(
                    onClick = onOpenBook,
                    enabled = !model.busy,
                    modifier = Modifier.weight(1f),
                ) { Text("Из шаблона", maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
        }
        // The empty state shows only when the chart list has no entries; otherwise one card per
        // chart.
        if (model.charts.isEmpty()) {
            item(key = "empty") {
                Text(
                    "Готовых схем нет. Сохраните проект PDF через «Дизайнер», затем нажмите «Обновить».",
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        } else {
            // Items are keyed by chart id, so ids must be unique within charts; Compose rejects
            // duplicate keys in one lazy list.
            items(model.charts, key = { it.id }) { chart ->
                Card(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SmallChart(chart, Modifier.size(72.dp))
                        Column(Modifier.weight(1f)) {
                            Text(chart.title, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${chart.width} × ${chart.height} · ${chart.stitchedCellCount} кл.",
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // The chart is selected in the model first, then navigation runs in EDIT
                        // mode; PLAY below follows the same order.
                        TextButton(
                            onClick = { model.edit(chart.id); onOpenChart(ChartOpenMode.EDIT) },
                            enabled = !model.busy,
                        ) { Text("Редактировать") }
                        TextButton(
                            onClick = { model.play(chart.id); onOpenChart(ChartOpenMode.PLAY) },
                            enabled = !model.busy,
                        ) { Text("Открыть") }
                        TextButton(
                            onClick = { model.delete(chart.id) },
                            enabled = !model.busy,
                        ) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
    if (showSchemaChooser) {
        // Both choices close the dialog before creating, then open the editor in EDIT mode.
        AlertDialog(
            onDismissRequest = { showSchemaChooser = false },
            title = { Text("Создать схему") },
            text = { Text("Откроется редактор с создаваемой схемой: готовая из каталога или пустая чистая сетка без готовых клеток.") },
            confirmButton = {
                TextButton(onClick = {
                    showSchemaChooser = false
                    model.createCampaignElf(); onOpenChart(ChartOpenMode.EDIT)
                }) { Text("Готовая") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        showSchemaChooser = false
                        model.createBlankDraft(); onOpenChart(ChartOpenMode.EDIT)
                    }) { Text("Пустая") }
                    TextButton(onClick = { showSchemaChooser = false }) { Text("Отмена") }
                }
            },
        )
    }
    if (showPatternChooser) {
        AlertDialog(
            onDismissRequest = { showPatternChooser = false },
            title = { Text("Паттерн из готовых") },
            text = { Text("Главы открываются в Редакторе. Проект добавится в вашу библиотеку как готовая схема.") },
            dismissButton = { TextButton(onClick = { showPatternChooser = false }) { Text("Закрыть") } },
            confirmButton = {
                Column {
                    // One button per PatternSource entry. Each closes the dialog, creates from
                    // that source, then opens the editor.
                    PatternSource.entries.forEach { source -> TextButton(onClick = { showPatternChooser = false; model.createCampaignElf(source); onOpenChart(ChartOpenMode.EDIT) }) { Text("${source.designer} — ${source.palette}") } }
                    // No model call here: the editor opens on whatever the model already holds.
                    TextButton(onClick = { showPatternChooser = false; onOpenChart(ChartOpenMode.EDIT) }) { Text("Пустой PDF-проект") }
                    TextButton(onClick = { showPatternChooser = false; model.createCampaignElf(PatternSource.EIMARI_EDELWAISS, patternOffset = 10); onOpenChart(ChartOpenMode.EDIT) }) { Text("Правая часть RUBI — Edelweiss") }
                    // Uses the default source with only the offset changed.
                    TextButton(onClick = { showPatternChooser = false; model.createCampaignElf(patternOffset = 15); onOpenChart(ChartOpenMode.EDIT) }) { Text("Правая часть Mirelle — RUBI") }
                }
            },
        )
    }
}

@Composable
private fun LibraryHeader(
    model: StitchViewModel,
    onOpenBook: () -> Unit,
) {
    SectionTitle("Библиотека")
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            modifier = Modifier.weight(1f),
            onClick = { model.refresh() },
            enabled = !model.busy,
        ) { Text("Обновить") }
        Button(
            modifier = Modifier.weight(1f),
            onClick = onOpenBook,
            enabled = !model.busy,
        ) { Text("Книга пряжи") }
    }
}

@Composable
private fun SmallChart(
    chart: Chart,
    modifier: Modifier,
) {
    // Fit example: a 144×144 px area and a 32×16 chart give factor min(4.5, 9) = 4.5, so the chart
    // draws 144×72 with originX 0 and originY (144 − 72) / 2 = 36. One factor for both axes keeps
    // cells square.
    Canvas(
        modifier
            .background(Color.White)
            .clip(RoundedCornerShape(8.dp))
            .semantics { this.contentDescription = "Миниатюра схемы ${chart.title}" },
    ) {
        // Scale the whole chart to fit and center it in the available area.
        val factor = min(
            size.width / chart.width.toFloat(),
            size.height / chart.height.toFloat(),
        )
        // Thumbnails draw the grid but no rulers, in color style.
        StitchRender.render(
            native = drawContext.canvas.nativeCanvas,
            chart = chart,
            originX = (size.width - chart.width * factor) / 2,
            originY = (size.height - chart.height * factor) / 2,
            cellSize = factor,
            style = ChartStyle.COLOR,
            withGrid = true,
            withRulers = false,
        )
    }
}

@Composable
private fun CreateDialog(
    model: StitchViewModel,
    onDismiss: () -> Unit,
) {
    var title by remember { mutableStateOf("Моя схема") }
    var width by remember { mutableStateOf("32") }
    var height by remember { mutableStateOf("32") }
    // remember has no key, so this reads the book's first palette only on first composition;
    // palettes that load later don't change it.
    var paletteId by remember {
        mutableStateOf(model.book.palettes.firstOrNull()?.id ?: "")
    }
    // Confirm needs a non-blank title of at most 80 characters and both sizes in 8..256. Text that
    // isn't a number maps to 0, so "abc" or "300" keeps the button disabled and the `?: 0` in
    // onConfirm never reaches create.
    FormDialog(
        title = "Чистая сетка",
        onDismiss = onDismiss,
        onConfirm = {
            model.create(
                title = title,
                width = width.toIntOrNull() ?: 0,
                height = height.toIntOrNull() ?: 0,
                paletteId = paletteId,
            )
        },
        confirmEnabled = !model.busy && title.isNotBlank() && title.length <= 80 &&
            (width.toIntOrNull() ?: 0) in 8..256 &&
            (height.toIntOrNull() ?: 0) in 8..256,
    ) {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Название") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = width,
                onValueChange = { width = it },
                label = { Text("Ширина") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = height,
                onValueChange = { height = it },
                label = { Text("Высота") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        PaletteMenu(
            palettes = model.book.palettes,
            selectedId = paletteId,
            onSelected = { paletteId = it },
        )
    }
}
