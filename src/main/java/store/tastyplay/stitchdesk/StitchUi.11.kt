package store.tastyplay.stitchdesk

import androidx.compose.runtime.MutableState

/** Cell tap: LINE and RECT take two taps (start and end cell); other tools stroke the single cell. */
private fun editorPoint(model: StitchViewModel, pendingPoint: MutableState<Pair<Int, Int>?>, x: Int, y: Int) {
    // Taps while busy are dropped, and any pending first point is kept.
    if (model.busy) return
    if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
        val first = pendingPoint.value
        if (first == null) {
            pendingPoint.value = x to y
            model.report("Выберите вторую клетку")
        } else {
            model.stroke(listOf(first, x to y))
            pendingPoint.value = null
        }
    } else {
        model.stroke(listOf(x to y))
    }
}

private fun applyCoordinates(chart: Chart, model: StitchViewModel, xInput: MutableState<String>, yInput: MutableState<String>, pendingPoint: MutableState<Pair<Int, Int>?>, editingCell: MutableState<Boolean>) {
    // Inputs are 1-based. Blank or non-numeric text becomes 0, then -1, so the range check below
    // rejects it.
    val x = (xInput.value.toIntOrNull() ?: 0) - 1
    val y = (yInput.value.toIntOrNull() ?: 0) - 1
    if (x !in 0 until chart.width || y !in 0 until chart.height) {
        model.report("Координаты вне схемы")
        // Returning here leaves the coordinate editor open for correction.
        return
    }
    // Same flow as a cell tap.
    editorPoint(model, pendingPoint, x, y)
    editingCell.value = false
}
