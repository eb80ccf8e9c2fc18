@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

// Small state readers and setters used by the screens, plus wrappers that run a screen
// function again with its changed flags updated.
private fun helpScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setHelpScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setStitchAppText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLibrarySearch(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The value is non-null, so this setter can fill the slot but never clear it back to null.
 * Clearing has to happen somewhere else.
 */
public fun setLibraryChart(state: MutableState<Chart?>, value: Chart) {
    state.value = value
}

private fun setCreateDialogTextOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCreateDialogTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCreateDialogTextThree(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCreateDialogTextFour(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogTextOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogTextThree(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogTextFour(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogTextFive(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhotoDialogList(state: MutableState<List<Any>>, value: List<Any>) {
    state.value = value
}

/**
 * Takes null, so passing null here clears the editor selection.
 */
private fun setEditorSelection(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) {
    state.value = value
}

/**
 * A null value is kept as its own third state; it is not read as false.
 */
private fun setEditorFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun setEditorTextOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditorTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This writes floatValue on the primitive state, so no boxed Float is created for each zoom
 * change.
 */
private fun setChartCanvasZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * The state may hold null, but this setter only ever stores a String.
 */
private fun setChartCanvasStatus(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * This returns the callback held at the moment of reading. A caller that reads it when an event
 * fires gets the newest lambda stored, not one captured when the handler was built.
 */
private fun chartCanvasCallbackTwoInts(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

/**
 * Same as the two-int reader: it is read at call time, so a drag always reports to the current
 * handler.
 */
private fun chartCanvasCallbackList(state: State<(List<Pair<Int, Int>>) -> Unit>): (List<Pair<Int, Int>>) -> Unit = state.value

private fun setDetailsTextOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsTextThree(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This writes intValue, which avoids boxing, the same as the zoom setter.
 */
private fun setChartColorsIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Null is a valid value and clears the slot.
 */
private fun setChartColorsValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setChartColorsValueTwo(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setChartColorsValueThree(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setChartColorsText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setChartColorsIndexTwo(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSwatchDialogTextOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSwatchDialogTextTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSwatchDialogTextThree(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Like the other public palette setter, it only stores a non-null palette.
 */
public fun setPalettesScreenPaletteOne(state: MutableState<ThreadPalette?>, value: ThreadPalette) {
    state.value = value
}

public fun setPalettesScreenPaletteTwo(state: MutableState<ThreadPalette?>, value: ThreadPalette) {
    state.value = value
}

private fun setPalettesScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Only stores a non-null Output; the slot starts or is reset to null somewhere else.
 */
public fun setFilesScreenOutput(state: MutableState<Output?>, value: Output) {
    state.value = value
}

private fun recomposeAction(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    changed1: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    // The low bit marks this call as forced, so Action runs its body again instead of skipping on
    // unchanged arguments. updateChangedFlags rewrites the other bits for a call that comes back
    // from a restart rather than from the original caller. Only the first flag word gets this
    // treatment; changed1 is passed on as it came in.
    Action(title, enabled, onClick, `$composer`, updateChangedFlags(changed or 1), changed1)
}

private fun recomposeChartCanvas(
    chart: Chart?,
    tool: Tool,
    style: ChartStyle,
    thread: Int,
    showSymbols: Boolean,
    dynamic: Boolean,
    current: Pair<Int, Int>?,
    onStroke: (Int, Int) -> Unit,
    onDrag: (List<Pair<Int, Int>>) -> Unit,
    modifier: Modifier,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    // Same restart pattern as Action: a forced call with the first flag word updated. ChartCanvas
    // takes all its arguments back in their original order, so adding or reordering a parameter
    // there means changing this call too.
    ChartCanvas(
        chart,
        tool,
        style,
        thread,
        showSymbols,
        dynamic,
        current,
        onStroke,
        onDrag,
        modifier,
        `$composer`,
        updateChangedFlags(changed or 1),
    )
}

private fun recomposeChartColors(
    model: StitchViewModel,
    chart: Chart?,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    ChartColors(model, chart, `$composer`, updateChangedFlags(changed or 1))
}

private fun <T> recomposeChoice(
    value: T,
    options: List<T>,
    label: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    // The type argument is inferred from value and options, so the restarted Choice keeps the same
    // T as the first call.
    Choice(value, options, label, onSelected, modifier, `$composer`, updateChangedFlags(changed or 1), changed1)
}

private fun recomposeConfirm(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Confirm(title, text, onConfirm, onDismiss, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeCreateDialog(
    model: StitchViewModel,
    done: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    CreateDialog(model, done, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeDetailsDialog(
    model: StitchViewModel,
    chart: Chart,
    done: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    DetailsDialog(model, chart, done, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeEditor(
    model: StitchViewModel,
    chart: Chart,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Editor(model, chart, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    enabled: Boolean,
    number: Int,
    changed: Int,
    changed1: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Field(label, value, onValue, enabled, number, `$composer`, updateChangedFlags(changed or 1), changed1)
}

private fun recomposeFilesScreen(
    model: StitchViewModel,
    onPreview: (Output) -> Unit,
    onRecord: (Output) -> Unit,
    onShare: (Output) -> Unit,
    onOpen: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    FilesScreen(model, onPreview, onRecord, onShare, onOpen, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeFormDialog(
    title: String,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    actionText: String,
    enabled: Boolean,
    content: @Composable ColumnScope.() -> Unit,
    changed: Int,
    changed1: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    // The content lambda is passed on as it is, so the restarted dialog draws the same body. As in
    // the other wrappers, changed1 is left unchanged.
    FormDialog(title, onDone, onCancel, actionText, enabled, content, `$composer`, updateChangedFlags(changed or 1), changed1)
}

private fun recomposeHelpScreen(
    model: StitchViewModel,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    HelpScreen(model, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeInfo(
    text: String,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Info(text, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeLibraryScreen(
    model: StitchViewModel,
    onCreate: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    LibraryScreen(model, onCreate, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposePalettesScreen(
    model: StitchViewModel,
    onBack: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PalettesScreen(model, onBack, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposePhotoDialog(
    model: StitchViewModel,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PhotoDialog(model, `$composer`, updateChangedFlags(changed or 1))
}

/**
 * This restarts PhotoDialog exactly like recomposePhotoDialog, with the same arguments and flags.
 */
private fun recomposePhotoDialogTwo(
    model: StitchViewModel,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PhotoDialog(model, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposePreviewScreen(
    model: StitchViewModel,
    onRecord: (Output) -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PreviewScreen(model, onRecord, `$composer`, updateChangedFlags(changed or 1))
}

/**
 * This behaves the same as recomposePreviewScreen, and so does the third variant.
 */
private fun recomposePreviewScreenTwo(
    model: StitchViewModel,
    onRecord: (Output) -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PreviewScreen(model, onRecord, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposePreviewScreenThree(
    model: StitchViewModel,
    onRecord: (Output) -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PreviewScreen(model, onRecord, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposePrintScreen(
    model: StitchViewModel,
    chart: Chart,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    PrintScreen(model, chart, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeSmallChart(
    chart: Chart,
    modifier: Modifier,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    SmallChart(chart, modifier, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeStitchApp(
    model: StitchViewModel,
    onPreview: (Output) -> Unit,
    onRecord: (Output) -> Unit,
    onShare: (Output) -> Unit,
    onOpen: () -> Unit,
    onPhotos: () -> Unit,
    onPalettes: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    StitchApp(
        model,
        onPreview,
        onRecord,
        onShare,
        onOpen,
        onPhotos,
        onPalettes,
        `$composer`,
        updateChangedFlags(changed or 1),
    )
}

private fun recomposeSwatchDialog(
    model: StitchViewModel,
    chart: Chart,
    index: Int?,
    onDismiss: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    SwatchDialog(model, chart, index, onDismiss, `$composer`, updateChangedFlags(changed or 1))
}

private fun recomposeWorkspace(
    model: StitchViewModel,
    onBack: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Workspace(model, onBack, `$composer`, updateChangedFlags(changed or 1))
}

/**
 * This behaves the same as recomposeWorkspace: same arguments, forced bit set.
 */
private fun recomposeWorkspaceTwo(
    model: StitchViewModel,
    onBack: () -> Unit,
    changed: Int,
    `$composer`: Composer,
    `$changed`: Int,
) {
    Workspace(model, onBack, `$composer`, updateChangedFlags(changed or 1))
}
