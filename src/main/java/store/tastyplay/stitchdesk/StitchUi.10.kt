package store.tastyplay.stitchdesk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.roundToInt

@Composable
private fun FormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String,
    enabled: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Card(Modifier.fillMaxWidth()) {
            // Confirm does not close the dialog. onConfirm decides whether to call onDismiss.
            Column(Modifier.padding(14.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                content()
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    Spacer(Modifier.width(6.dp))
                    Button(onClick = onConfirm, enabled = enabled) { Text(confirmText) }
                }
            }
        }
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    number: Boolean,
    min: Int = 0
) {
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            val filtered = if (number) raw.filter { it.isDigit() && it.code - '0'.code >= min } else raw
            onValueChange(filtered)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        singleLine = true
    )
}

@Composable
private fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(text)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    // onConfirm runs before onDismiss, so a caller's dismiss callback resets its
                    // flag only after the action.
                    Button(onClick = {
                        onConfirm()
                        onDismiss()
                    }) { Text("Да") }
                }
            }
        }
    }
}

@Composable
private fun DetailsDialog(model: StitchViewModel, ch: Chart, onDismiss: () -> Unit) {
    // Keyed on ch.id, so opening another chart reloads the fields. An empty detailName falls back
    // to the title.
    var name by remember(ch.id) { mutableStateOf(ch.detailName.ifEmpty { ch.title }) }
    var needle by remember(ch.id) { mutableStateOf(ch.needle) }

    FormDialog(
        title = "Карточка схемы",
        onDismiss = onDismiss,
        onConfirm = {
            model.saveDetails(name, CHART_NEEDLES.indexOf(needle).coerceAtLeast(0))
            onDismiss()
        },
        confirmText = "Сохранить",
        enabled = true
    ) {
        Field(label = "Имя", value = name, onValueChange = { name = it }, number = false)
        val chips = CHART_NEEDLES.toList()
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (size in chips) {
                FilterChip(
                    selected = needle == size,
                    onClick = { needle = size },
                    label = { Text(size) },
                    leadingIcon = null
                )
            }
        }
        Text("Нитки — свой список у каждой схемы", style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ChartCanvas(
    chart: Chart,
    tool: Tool,
    style: ChartStyle,
    focus: Int,
    showMarks: Boolean,
    enabled: Boolean,
    start: Pair<Int, Int>?,
    onPoint: (Int, Int) -> Unit,
    onStroke: (List<Pair<Int, Int>>) -> Unit,
    modifier: Modifier
) {
    // MOVE takes no cell input at all.
    val pointEnabled = enabled && tool != Tool.MOVE
    // PIXEL and ERASE paint with drags. Every other tool works with taps.
    val drawing = pointEnabled && (tool == Tool.PIXEL || tool == Tool.ERASE)
    val pattern = rememberPattern(chart, style, focus, showMarks)

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(
            Modifier
                .fillMaxSize()
                .then(
                    if (drawing) {
                        // The keys restart the detector when the chart, tool, count or width
                        // change, so toCell works with the current grid.
                        Modifier.pointerInput(chart.id, tool, chart.count, chart.width) {
                            // One list serves every gesture of this block and is cleared at each
                            // drag start.
                            val cells = mutableListOf<Pair<Int, Int>>()
                            detectDragGestures(
                                onDragStart = {
                                    val (col, row) = it.toCell(
                                        size.width.toFloat(), size.height.toFloat(),
                                        chart.width, chart.height, chart.count
                                    ) ?: return@detectDragGestures
                                    cells.clear()
                                    val last = cells.lastOrNull()
                                    if (last == null || last.first != col || last.second != row) {
                                        cells.add(col to row)
                                    }
                                },
                                onDrag = { change, _ ->
                                    val (col, row) = change.position.toCell(
                                        size.width.toFloat(), size.height.toFloat(),
                                        chart.width, chart.height, chart.count
                                    ) ?: return@detectDragGestures
                                    val last = cells.lastOrNull()
                                    if (last == null || last.first != col || last.second != row) {
                                        cells.add(col to row)
                                    }
                                },
                                onDragEnd = { onStroke(cells.toList()) },
                                onDragCancel = { cells.clear() }
                            )
                        }
                    } else {
                        Modifier
                    }
                )
                .then(
                    if (!drawing) {
                        // start and pointEnabled are keys as well, so the handler restarts when a
                        // first tap is set or cleared, or when busy flips.
                        Modifier.pointerInput(chart.id, tool, chart.count, chart.width, start, pointEnabled) {
                            val cellTap: (Offset) -> Unit = { offset ->
                                offset.toCell(
                                    size.width.toFloat(), size.height.toFloat(),
                                    chart.width, chart.height, chart.count
                                )?.let { (col, row) ->
                                    onPoint(col, row)
                                }
                            }

                            when {
                                // занято или режим перемещения — касания по клеткам не обрабатываются
                                !pointEnabled -> {}
                                // detectTapGestures fires on release, and only if the pointer
                                // stayed within touch slop, so a fill cannot start from a drag.
                                tool == Tool.FILL -> detectTapGestures(onTap = cellTap)
                                else -> awaitEachGesture {
                                    // requireUnconsumed = false lets a down that another handler
                                    // already consumed still count here.
                                    val down = awaitFirstDown(requireUnconsumed = false)
                                    // Only a down that stray classifies as TAP reaches cellTap.
                                    // Every other down is ignored.
                                    if (stray(chart.count, down) == StrayPointer.TAP) {
                                        cellTap(down.position)
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    }
                )
        ) {
            // Cell size comes from the width alone, so cells are square. 800 px across 40 columns
            // gives 20 px per cell.
            val cell = size.width / chart.width.toFloat()
            val gap = cell * 0.06f

            // With no pattern yet, no stitches are drawn, but the previews below still are.
            pattern?.stamps?.forEach { stamp ->
                drawImage(
                    image = stamp.image,
                    dstOffset = IntOffset(stamp.x.roundToInt(), stamp.y.roundToInt()),
                    colorFilter = stamp.filter,
                    alpha = stamp.alpha
                )
            }

            // Local names for the two-tap tools. A when branch on a val compares by equality, so
            // these match just like the enum constants below.
            val (line, rect) = listOf(Tool.LINE, Tool.RECT)
            start?.let { s ->
                when (tool) {
                    line -> {
                        val from = Offset((s.first + 0.5f) * cell, (s.second + 0.5f) * cell)
                        val to = Offset((s.first + 0.5f) * cell, (s.second + 0.5f) * cell)
                        drawLine(
                            color = Color.Gray,
                            start = from,
                            end = to,
                            strokeWidth = cell * 0.5f,
                            cap = StrokeCap.Round
                        )
                    }

                    rect -> {
                        // Outline of the start cell only, one cell wide and high.
                        val pivot = Offset(s.first * cell, s.second * cell)
                        val corner = Offset((s.first + 1) * cell, (s.second + 1) * cell)
                        drawRect(
                            color = Color.Gray,
                            topLeft = pivot,
                            size = Size(corner.x - pivot.x, corner.y - pivot.y),
                            style = Stroke(cell * 0.1f)
                        )
                    }

                    else -> {}
                }
            }

            when (tool) {
                // For LINE the pending first cell gets an outline and a dot. RECT gets only the
                // outline.
                line -> start?.let { s ->
                    drawRect(
                        color = Color(0xFF00BCD4),
                        topLeft = Offset(s.first * cell, s.second * cell),
                        size = Size(cell, cell),
                        style = Stroke(cell * 0.16f)
                    )
                    drawCircle(
                        color = Color(0xFF00BCD4),
                        radius = cell * 0.22f,
                        center = Offset((s.first + 0.5f) * cell, (s.second + 0.5f) * cell)
                    )
                }

                rect -> start?.let { s ->
                    drawRect(
                        color = Color(0xFF00BCD4),
                        topLeft = Offset(s.first * cell, s.second * cell),
                        size = Size(cell, cell),
                        style = Stroke(cell * 0.16f)
                    )
                }
            }
        }
    }
}

@Composable
private fun <T> Choice(
    value: T,
    items: List<T>,
    text: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp)
        ) {
            Text(text(value), style = MaterialTheme.typography.labelSmall)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (item in items) {
                DropdownMenuItem(
                    text = { Text(text(item), style = MaterialTheme.typography.labelSmall) },
                    onClick = {
                        onSelected(item)
                        open = false
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    leadingIcon = null
                )
            }
        }
    }
}

@Composable
private fun Editor(model: StitchViewModel, ch: Chart) {
    // Keyed on chart and tool, so switching either drops a pending first tap.
    var first by remember(ch.id, model.tool) { mutableStateOf<Pair<Int, Int>?>(null) }
    var coordOpen by remember { mutableStateOf(false) }
    var markColor by remember { mutableStateOf<Boolean?>(null) }
    var resetOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }

    // Отрезок и прямоугольник задаются двумя касаниями: первое запоминается, второе строит фигуру.
    fun point(x: Int, y: Int) {
        val start = first
        if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
            if (start == null) {
                first = x to y
            } else {
                first = null
                model.shape(start, x to y)
            }
        } else {
            model.stroke(listOf(x to y))
        }
    }

    // Workspace 1 is the marking mode. It has its own tool set, summary line and buttons.
    val marking = model.workspace == 1
    val tools = if (marking) {
        listOf(Tool.MARK, Tool.UNMARK, Tool.MOVE)
    } else {
        listOf(Tool.PIXEL, Tool.ERASE, Tool.FILL, Tool.LINE, Tool.RECT, Tool.MOVE)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Text(ch.title, Modifier.padding(top = 7.dp), style = MaterialTheme.typography.titleSmall)
        Text(
            if (marking) {
                "${ch.doneCount()} / ${ch.stitchCount()} стежков · ${(ch.progress() * 100).roundToInt()}%"
            } else {
                "${ch.width} × ${ch.height} клеток · ${ch.sizeCm()} см · каунт ${ch.count}"
            },
            style = MaterialTheme.typography.bodySmall
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Choice(model.tool, tools, ::toolName, { model.tool = it }, Modifier.weight(1f))
            OutlinedButton(
                onClick = { coordOpen = true },
                enabled = !model.busy && model.tool != Tool.MOVE
            ) { Text("XY") }
            IconButton(onClick = { model.undo() }, enabled = model.undoCount > 0 && !model.busy) { Text("↶") }
            IconButton(onClick = { model.redo() }, enabled = model.redoCount > 0 && !model.busy) { Text("↷") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice(
                model.selectedColor.coerceAtMost(ch.colors.lastIndex),
                ch.colors.indices.toList(),
                { "${SYMBOLS[it]} · ${ch.colors[it].name}" },
                {
                    model.selectedColor = it
                    // While the focus view is on, it follows the newly selected colour.
                    if (marking && model.focusColor >= 0) {
                        model.focusColor = it
                    }
                },
                Modifier.weight(1.5f)
            )
            Choice(model.style, ChartStyle.entries, ::styleName, { model.style = it }, Modifier.weight(1f))
        }
        if (marking) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // focusColor -1 means off. Checking the box sets it to the selected colour.
                Checkbox(
                    checked = model.focusColor >= 0,
                    onCheckedChange = { model.focusColor = if (it) model.selectedColor else -1 }
                )
                Text("Показать выбранный цвет", style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(
            if (first != null) {
                "Первая клетка: ${first!!.first + 1}, ${first!!.second + 1}. Выберите вторую."
            } else if (model.tool == Tool.MOVE) {
                "Двигайте и увеличивайте двумя пальцами."
            } else if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
                "Два касания задают начало и конец."
            } else {
                "Касание или движение пальцем по клеткам."
            },
            style = MaterialTheme.typography.labelSmall
        )
        ChartCanvas(
            ch,
            model.tool,
            model.style,
            if (marking) model.focusColor else -1,
            marking || model.showMarks,
            !model.busy,
            first,
            ::point,
            { pts ->
                if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
                    // A stroke arriving under a two-tap tool discards the pending first tap.
                    first = null
                }
                model.stroke(pts)
            },
            Modifier.weight(1f).fillMaxWidth()
        )
        if (marking) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(
                    onClick = { markColor = true },
                    modifier = Modifier.weight(1f),
                    enabled = !model.busy
                ) { Text("Отметить цвет") }
                OutlinedButton(
                    onClick = { resetOpen = true },
                    modifier = Modifier.weight(1f),
                    enabled = !model.busy
                ) { Text("Сбросить отметки") }
            }
        } else {
            OutlinedButton(
                onClick = { detailsOpen = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.busy
            ) { Text("Карточка схемы") }
        }
    }

    if (coordOpen) {
        // Remembered inside the if, so these values leave composition when the dialog closes, and
        // each reopening starts at "1".
        var colText by remember { mutableStateOf("1") }
        var rowText by remember { mutableStateOf("1") }
        FormDialog(
            "Клетка по координатам",
            { coordOpen = false },
            {
                val x = colText.toIntOrNull()
                val y = rowText.toIntOrNull()
                // Anything unparsable or out of range leaves the dialog open and does nothing.
                if (x != null && y != null && x in 1..ch.width && y in 1..ch.height) {
                    // This goes through point, so with LINE or RECT the typed cell counts as one
                    // of the two taps. Input is 1-based. With width 40, column 40 becomes x = 39.
                    point(x - 1, y - 1)
                    coordOpen = false
                }
            },
            "Применить",
            !model.busy
        ) {
            Text("${toolName(model.tool)}. Координаты начинаются с 1.")
            Field("Столбец, 1–${ch.width}", colText, { colText = it }, true)
            Field("Строка, 1–${ch.height}", rowText, { rowText = it }, true)
        }
    }
    if (detailsOpen) {
        DetailsDialog(model, ch) { detailsOpen = false }
    }
    // A non-null value opens the confirmation, and the boolean is what markSelectedColor receives.
    markColor?.let { mark ->
        Confirm(
            "Отметить весь цвет?",
            "Будут отмечены все стежки цвета ${SYMBOLS[model.selectedColor]}. Можно отменить действие.",
            { markColor = null },
            { model.markSelectedColor(mark) }
        )
    }
    if (resetOpen) {
        Confirm(
            "Сбросить все отметки?",
            "Рисунок и палитра останутся. Отметки можно вернуть кнопкой «Отменить», пока схема открыта.",
            { resetOpen = false },
            { model.resetMarks() }
        )
    }
}
