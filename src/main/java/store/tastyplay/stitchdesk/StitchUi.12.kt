package store.tastyplay.stitchdesk

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
private fun ChartCanvas(
    chart: Chart,
    tool: Tool,
    style: ChartStyle,
    selectedIndex: Int,
    showGrid: Boolean,
    enabled: Boolean,
    highlight: Pair<Int, Int>?,
    onPointSelected: (Int, Int) -> Unit,
    onStrokeEnd: (List<Pair<Int, Int>>) -> Unit,
    modifier: Modifier
) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Zoom, pan and the coordinate label are keyed on chart.id, so opening another chart starts at
    // 100% and centred. Size is not keyed, because it follows the layout.
    var zoom by remember(chart.id) { mutableFloatStateOf(1f) }
    var pan by remember(chart.id) { mutableStateOf(Offset.Zero) }
    var coordinatesLabel by remember(chart.id) { mutableStateOf("") }
    // The pointerInput blocks restart only when chart.id, tool or enabled change. Reading the
    // callbacks through these holders lets a running gesture reach the latest lambdas without
    // restarting.
    val currentPoint by rememberUpdatedState(onPointSelected)
    val currentStroke by rememberUpdatedState(onStrokeEnd)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Canvas(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEAEDE8))
                .onSizeChanged { size = it }
                .semantics {
                    contentDescription = "Сетка ${chart.width} на ${chart.height}, ${toolName(tool)}"
                }
                .pointerInput(chart.id, tool, enabled) {
                    if (tool == Tool.MOVE) {
                        detectTransformGestures(panZoomLock = false) { centroid, panChange, zoomChange, _ ->
                            if (enabled) {
                                // The new pan comes from the old pan and the prospective zoom, so
                                // it is computed before zoom is written.
                                adjustZoom(chart, size, pan, zoom * zoomChange, centroid, panChange).let {
                                    pan = it
                                    zoom = zoom * zoomChange
                                }
                            }
                        }
                    } else {
                        detectTapGestures { offset ->
                            if (enabled) {
                                val cell = findTarget(chart, size, zoom, pan, offset)
                                if (cell != null) {
                                    coordinatesLabel = "Столбец ${cell.first + 1} · строка ${cell.second + 1}"
                                    currentPoint(cell.first, cell.second)
                                }
                            }
                        }
                    }
                }
                .pointerInput(chart.id, tool, enabled) {
                    // MOVE and FILL get no drag strokes. For the other tools both pointerInput
                    // blocks are active, so one canvas takes taps and drags.
                    if (tool == Tool.MOVE || tool == Tool.FILL) return@pointerInput
                    val dragging = mutableListOf<Pair<Int, Int>>()
                    detectDragGestures(onDragStart = { position ->
                        dragging.clear()
                        if (enabled) findTarget(chart, size, zoom, pan, position)?.let { dragging.add(it) }
                    }, onDragEnd = {
                        if (enabled && dragging.isNotEmpty()) currentStroke(dragging.toList())
                        dragging.clear()
                    }, onDragCancel = {
                        dragging.clear()
                    }, onDrag = { change, _ ->
                        if (enabled) {
                            val cell = findTarget(chart, size, zoom, pan, change.position)
                            // Staying on one cell adds it once. Leaving and coming back adds it
                            // again, so a stroke can repeat a cell but never twice in a row.
                            if (cell != null && dragging.lastOrNull() != cell) {
                                dragging.add(cell)
                                coordinatesLabel = "Столбец ${cell.first + 1} · строка ${cell.second + 1}"
                            }
                            change.consume()
                        }
                    })
                }
        ) {
            drawChartCanvas(chart, highlight, size, zoom, pan, style, showGrid, selectedIndex, this)
        }
        if (coordinatesLabel.isNotEmpty()) {
            Text(coordinatesLabel, style = MaterialTheme.typography.labelSmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each press divides or multiplies by 1.5. From 100%, one zoom-out shows 67%.
            IconButton(onClick = { adjustZoom(chart, size, pan, zoom / 1.5f).let { pan = it; zoom /= 1.5f } }) { Icon(Icons.Rounded.ZoomOut, "Уменьшить масштаб") }
            Text("${(zoom * 100).roundToInt()}%", style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = { adjustZoom(chart, size, pan, zoom * 1.5f).let { pan = it; zoom *= 1.5f } }) { Icon(Icons.Rounded.ZoomIn, "Увеличить масштаб") }
            TextButton(onClick = { zoom = 1f; pan = Offset.Zero }) { Text("Вписать") }
        }
    }
}

private fun drawChartCanvas(
    chart: Chart,
    highlight: Pair<Int, Int>?,
    size: IntSize,
    zoom: Float,
    pan: Offset,
    style: ChartStyle,
    showGrid: Boolean,
    selectedIndex: Int,
    scope: DrawScope
) {
        with(scope) {
            val padding = 18.dp.toPx()
            val availableWidth = size.width - padding * 2
            val availableHeight = size.height - padding * 2
            // Cell size fits the smaller of the two ratios and is capped at 36 px before zoom, so
            // zooming can exceed 36. Example: 1000×800 px at density 2 leaves 928×728. A 40×30
            // chart gives min(23.2, 24.27) = 23.2, and at zoom 1.5 that is 34.8 px.
            val stitch = min(36f, minOf(availableWidth / chart.width, availableHeight / chart.height)) * zoom
            val gridWidth = stitch * chart.width
            val gridHeight = stitch * chart.height
            // The grid is centred in the full canvas first, then shifted by pan.
            val originX = (size.width - gridWidth) / 2f + pan.x
            val originY = (size.height - gridHeight) / 2f + pan.y
            drawRoundRect(Color(0xFFFFFCF4), topLeft = Offset(originX, originY), size = Size(gridWidth, gridHeight))
            chart.cells.forEachIndexed { index, color ->
                val x = index % chart.width
                val y = index / chart.width
                // symbolScale shrinks the fill square, and the (stitch - fraction) / 2 inset keeps
                // it centred in its cell.
                val fraction = stitch * style.symbolScale
                drawRoundRect(
                    color = fillColor(color, style, x, y),
                    topLeft = Offset(originX + x * stitch + (stitch - fraction) / 2f, originY + y * stitch + (stitch - fraction) / 2f),
                    size = Size(fraction, fraction),
                    cornerRadius = CornerRadius(style.cornerRadius, style.cornerRadius)
                )
                // The selected cell's symbol is left out, and the selection frame drawn at the end
                // covers that cell.
                if (style.showSymbols && index != selectedIndex) {
                    drawStitchSymbol(x, y, stitch, originX, originY, color, style.symbolStyle, Color(0xFF2F241F).copy(alpha = style.symbolOpacity))
                }
            }
            if (showGrid) {
                for (x in 0..chart.width) {
                    // Every markerStep-th line and the closing edge are drawn heavier and darker.
                    val major = x == chart.width || x % chart.markerStep == 0
                    drawLine(Color(if (major) 0xFF7A6659 else 0xFFD8C8BE), Offset(originX + x * stitch, originY), Offset(originX + x * stitch, originY + gridHeight), if (major) 1.7.dp.toPx() else 1.dp.toPx())
                }
                for (y in 0..chart.height) {
                    val major = y == chart.height || y % chart.markerStep == 0
                    drawLine(Color(if (major) 0xFF7A6659 else 0xFFD8C8BE), Offset(originX, originY + y * stitch), Offset(originX + gridWidth, originY + y * stitch), if (major) 1.7.dp.toPx() else 1.dp.toPx())
                }
                for (x in 0..chart.width) {
                    if (x == 0 || x == chart.width || x % chart.markerStep == 0) {
                        // Numbers are drawn through the platform canvas with an android Paint,
                        // centred above each major column line.
                        drawContext.canvas.nativeCanvas.drawText(x.toString(), originX + x * stitch, originY - 4.dp.toPx(), Paint().apply { textSize = 10.sp.toPx(); color = android.graphics.Color.DKGRAY; textAlign = Paint.Align.CENTER })
                    }
                }
                for (y in 0..chart.height) {
                    if (y == 0 || y == chart.height || y % chart.markerStep == 0) {
                        // The 3 sp offset lowers the right-aligned number so it sits level with
                        // its row line.
                        drawContext.canvas.nativeCanvas.drawText(y.toString(), originX - 6.dp.toPx(), originY + y * stitch + 3.sp.toPx(), Paint().apply { textSize = 10.sp.toPx(); color = android.graphics.Color.DKGRAY; textAlign = Paint.Align.RIGHT })
                    }
                }
            }
            // Symbols are drawn in order of code, so the result does not depend on map order. A
            // symbol with no colour, or with one that safeColor rejects, is skipped.
            chart.symbolCounts().keys.sortedBy { it.code }.forEach { symbol ->
                val color = chart.colors[symbol.code]?.let(::safeColor) ?: return@forEach
                // While a valid cell is selected, symbols of other colours fade to 35%.
                val alpha = if (selectedIndex in chart.cells.indices && chart.colorAt(selectedIndex) != symbol) 0.35f else 1f
                // Fills with luminance above 0.64 get black text, and darker fills get white.
                drawStitchSymbol(symbol.x, symbol.y, stitch, originX, originY, color, SymbolStyle.TEXT, if (color.luminance() > 0.64f) Color.Black.copy(alpha = alpha) else Color.White.copy(alpha = alpha))
            }
            // The highlight is a faint white wash under a 2 dp white outline.
            highlight?.let { (hx, hy) ->
                drawRoundRect(
                    Color.White.copy(alpha = 0.2f),
                    Offset(originX + hx * stitch, originY + hy * stitch),
                    Size(stitch, stitch),
                    CornerRadius(stitch * 0.12f, stitch * 0.12f)
                )
                drawRoundRect(
                    Color.White,
                    Offset(originX + hx * stitch, originY + hy * stitch),
                    Size(stitch, stitch),
                    CornerRadius(stitch * 0.12f, stitch * 0.12f),
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            // Any index outside the cells, such as a negative one, draws no selection. The
            // selection is drawn last, so it sits above everything else.
            if (selectedIndex !in chart.cells.indices) return@with
            val x = selectedIndex % chart.width
            val y = selectedIndex / chart.width
            drawRoundRect(Color(0xFF0F766E).copy(alpha = 0.18f), topLeft = Offset(originX + x * stitch, originY + y * stitch), size = Size(stitch, stitch), cornerRadius = CornerRadius(stitch * 0.12f, stitch * 0.12f))
            drawRoundRect(Color(0xFF0F766E), topLeft = Offset(originX + x * stitch, originY + y * stitch), size = Size(stitch, stitch), cornerRadius = CornerRadius(stitch * 0.12f, stitch * 0.12f), style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
        }
}
