package store.tastyplay.stitchdesk

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

private fun cellSize(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState): Float {
    // The viewport has no size before the first layout, so a placeholder of 1 avoids zero or
    // negative sizes.
    if (viewportSizeState.value.width == 0 || viewportSizeState.value.height == 0) return 1f
    // Subtracts 12 px on each side. For example, a 1000x800 viewport and a 100x50 chart give
    // min(9.76, 15.52) = 9.76 px before zoom.
    val fitted = minOf((viewportSizeState.value.width - 24f) / chart.width, (viewportSizeState.value.height - 24f) / chart.height).coerceAtLeast(0.2f)
    return fitted * zoomState.floatValue
}

private fun origin(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>): Offset {
    val size = cellSize(chart, viewportSizeState, zoomState)
    return Offset((viewportSizeState.value.width - chart.width * size) / 2, (viewportSizeState.value.height - chart.height * size) / 2) + panState.value
}

private fun target(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>, offset: Offset): Pair<Int, Int>? {
    val org = origin(chart, viewportSizeState, zoomState, panState)
    val size = cellSize(chart, viewportSizeState, zoomState)
    // floor rather than toInt so a tap just left of or above the chart gives -1 and is rejected;
    // truncation would give 0.
    val x = floor((offset.x - org.x) / size).toInt()
    val y = floor((offset.y - org.y) / size).toInt()
    return if (x !in 0 until chart.width || y !in 0 until chart.height) null else x to y
}

private fun adjustZoom(chart: Chart, viewportSizeState: MutableState<IntSize>, panState: MutableState<Offset>, zoomState: MutableFloatState, requestedZoom: Float, focalPoint: Offset = Offset(viewportSizeState.value.width / 2f, viewportSizeState.value.height / 2f), gesturePan: Offset = Offset.Zero) {
    val newZoom = requestedZoom.coerceIn(1f, 20f)
    // Scale the pan around the focal point so the point under it stays in place.
    val fromCenter = focalPoint - Offset(viewportSizeState.value.width / 2f, viewportSizeState.value.height / 2f)
    // Must run before writeZoom, since the ratio needs the old zoom.
    panState.value = fromCenter + (panState.value - fromCenter) * (newZoom / zoomState.floatValue) + gesturePan
    writeZoom(zoomState, newZoom)
    // Recomputed only after writeZoom, so the pan limits use the new zoom.
    val newCellSize = cellSize(chart, viewportSizeState, zoomState)
    // Keep the chart from being panned further than a small margin past its edges.
    val maxPanX = maxOf(0f, (chart.width * newCellSize - viewportSizeState.value.width) / 2f) + 20f
    val maxPanY = maxOf(0f, (chart.height * newCellSize - viewportSizeState.value.height) / 2f) + 20f
    panState.value = Offset(panState.value.x.coerceIn(-maxPanX, maxPanX), panState.value.y.coerceIn(-maxPanY, maxPanY))
}

private fun DrawScope.drawChartLayer(chart: Chart, selected: Pair<Int, Int>?, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>, style: ChartStyle, progressive: Boolean, itemIndex: Int) {
    val size = cellSize(chart, viewportSizeState, zoomState)
    val origin = origin(chart, viewportSizeState, zoomState, panState)
    // Only the cells inside the visible area are rendered.
    val startX = floor(-origin.x / size).toInt().coerceIn(0, chart.width)
    val startY = floor(-origin.y / size).toInt().coerceIn(0, chart.height)
    // The end is clamped to at least the start, so an off-screen chart draws an empty range.
    val endX = ceil((this.size.width - origin.x) / size).toInt().coerceIn(startX, chart.width)
    val endY = ceil((this.size.height - origin.y) / size).toInt().coerceIn(startY, chart.height)
    StitchRender.render(drawContext.canvas.nativeCanvas, chart, origin.x + startX * size, origin.y + startY * size, size, startX, startY, endX, endY, style, progressive, itemIndex)
    // The outline is at least 2 px wide and otherwise grows to 12% of the cell.
    selected?.let { (x, y) -> drawRect(Color(0xFF087C5F), Offset(origin.x + x * size, origin.y + y * size), Size(size, size), style = Stroke(max(2f, size * 0.12f))) }
}
