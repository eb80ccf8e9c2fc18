package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun readIntState(state: MutableIntState) = state.intValue

private fun readPickIndex1(state: MutableState<Int?>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun setFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPickIndex2(state: MutableState<Int?>) = state.value

private fun readPickIndex3(state: MutableState<Int?>) = state.value

private fun readFlag3(state: MutableState<Boolean>) = state.value

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun ColumnScope.menuItems(
    menu: MutableState<Boolean>,
    idx: Int,
    counts: IntArray,
    chart: Chart,
    renameIdx: MutableState<Int?>,
    replaceIdx: MutableState<Int?>,
    removeIdx: MutableState<Int?>,
) {
    // Each item closes the menu first, then records idx as the target color of the chosen action.
    DropdownMenuItem(
        text = { Text("Переименовать…") },
        onClick = {
            menu.value = false
            setPickIndex1(renameIdx, idx)
        },
    )
    DropdownMenuItem(
        text = { Text("Заменить цвет…") },
        onClick = {
            menu.value = false
            setPickIndex2(replaceIdx, idx)
        },
    )
    // Only an unused color can be removed, and the palette keeps at least one color.
    DropdownMenuItem(
        text = { Text("Удалить цвет") },
        enabled = counts[idx] == 0 && chart.colors.size > 1,
        onClick = {
            menu.value = false
            setPickIndex3(removeIdx, idx)
        },
    )
}

private fun readPickText(state: MutableState<String>) = state.value

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun setFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMode(state: MutableIntState) = state.intValue

private fun savePaletteClick(
    model: StitchViewModel,
    chart: Chart,
    saved: MutableState<Boolean>,
    name: MutableState<String>,
) {
    // The saved flag is set before the model call, so it is already true if savePalette throws.
    setFlag4(saved, true)
    model.savePalette(chart.id, readPickText(name))
}

@Composable
private fun ColumnScope.nameFormContent(chart: Chart, name: MutableState<String>) {
    val nameForm = readPickText(name)
    Field("Название", nameForm, { setPickText(name, it) })
    Text("${chart.colors.size} цветов; палитры не меняют готовые схемы.")
}

@Composable
private fun ColumnScope.replaceDialogContent(chart: Chart, replaceTo: MutableIntState, idx: Int) {
    Text("Заменятся все клетки этого цвета. Их отметки снимутся; исходный цвет останется в палитре.")
    val replaceChoose = readIndexState(replaceTo)
    // Choices leave out idx, so a color is never replaced by itself. SYMBOLS is indexed by color
    // index, so it needs at least as many entries as the palette has colors or this throws.
    Choice(replaceChoose, chart.colors.indices.filter { it != idx }, { "${SYMBOLS[it]} · ${chart.colors[it].name}" }, { setIndexAt(replaceTo, it) })
}

private fun readIndexState(state: MutableIntState) = state.intValue

private fun replaceColorClick(
    model: StitchViewModel,
    chart: Chart,
    idx: Int,
    replaceTo: MutableIntState,
    replaceIdx: MutableState<Int?>,
) {
    // The target is read from replaceTo at click time, so the last choice made in the dialog is
    // the one used.
    model.replaceColor(chart.id, idx, readIndexState(replaceTo))
    // The pending index is cleared only after replaceColor has been called with the chosen target.
    setPickIndex2(replaceIdx, null)
}

private fun removeColorClick(
    model: StitchViewModel,
    chart: Chart,
    idx: Int,
) {
    model.removeColor(chart.id, idx)
}
