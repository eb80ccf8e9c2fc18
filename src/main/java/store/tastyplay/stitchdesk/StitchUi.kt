/*
 * Draws the whole Compose interface of the stitch chart app from one StitchViewModel. StitchApp
 * picks a colour scheme from the book's theme and sets up back handling, the top bar, the tab bar
 * and a busy overlay. AppContent then chooses exactly one screen from model state in a fixed
 * priority order. Screens read model fields directly and call model methods for every change, then
 * watch model.busy and the book to decide when their dialogs may close. The chart canvas keeps
 * zoom and pan in local state and turns touches into cells through cellSize, origin and target.
 * drawChartLayer uses the same helpers, so hit-testing and drawing always agree on where a cell
 * is.
 */
package store.tastyplay.stitchdesk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps each tool to its button label. The when is an expression over the enum, so it must cover
 * every Tool entry, and a new entry without a label fails to compile. Editor uses it for the tool
 * dropdown and the XY dialog, and ChartCanvas uses it for its accessibility description.
 */
fun toolName(tool: Tool) = when (tool) { Tool.MOVE -> "Двигать"; Tool.PIXEL -> "Крестик"; Tool.ERASE -> "Ластик"; Tool.FILL -> "Заливка"; Tool.LINE -> "Линия"; Tool.RECT -> "Рамка"; Tool.MARK -> "Отметить"; Tool.UNMARK -> "Снять" }
/**
 * Label for each chart style in the Editor's style dropdown. Like toolName it is an exhaustive
 * when, so every ChartStyle entry needs a label here.
 */
fun styleName(style: ChartStyle) = when (style) { ChartStyle.COLOR -> "Цвета"; ChartStyle.SYMBOL -> "Символы"; ChartStyle.BOTH -> "Цвет + знак" }

/**
 * Fixed 10dp vertical gap used between blocks on the recovery view, the print screen and the help
 * screen.
 */
@Composable private fun Space() = Spacer(Modifier.height(10.dp))
/**
 * Rounded panel on surfaceVariant with 14dp padding, used for hints, warnings and the recovery
 * message throughout the screens.
 */
@Composable fun Info(text: String) = Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
    Text(text, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * When enabled is false the button is disabled and onClick is never called.
 */
@Composable private fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) = Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }

// number switches to a numeric keyboard; lines is the minimum line count, and 1 means a single-line field
@Composable private fun Field(label: String, value: String, onValueChange: (String) -> Unit, number: Boolean = false, lines: Int = 1) = OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text), singleLine = lines == 1, minLines = if (lines > 1) lines else 1)

/**
 * Shared shell for the form dialogs. The caller's fields go into a column that scrolls once it
 * passes 440dp, with 12dp between fields. enabled switches off both the confirm and the Отмена
 * button, so a running request can't be confirmed twice or cancelled from the buttons. A tap
 * outside still calls onDismiss. Callers decide when to close, often only after the model reflects
 * the change.
 */
@Composable private fun FormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "Сохранить",
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The controller is taken during composition, because the dispose callback below runs after
    // the dialog is gone and can no longer read composition locals.
    val keyboard = LocalSoftwareKeyboardController.current
    // Hide the keyboard when the dialog leaves the composition.
    DisposableEffect(Unit) { onDispose { keyboard?.hide() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = enabled) { Text("Отмена") } },
        title = { Text(title) },
        text = { Column(modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) { content() } }
    )
}

/**
 * Yes runs onConfirm and then onDismiss. Every caller's dismiss lambda clears the state that shows
 * the dialog, so confirming closes it as well. No and a tap outside only dismiss. The dialog never
 * waits for the model to finish.
 */
@Composable private fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(onDismiss, { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Да") } }, dismissButton = { TextButton(onDismiss) { Text("Нет") } }, title = { Text(title) }, text = { Text(text) })

/**
 * One of three fixed colour schemes. StitchApp picks a scheme by the book's theme string, and any
 * string other than "sage" or "dark" falls back to this warm light scheme.
 */
private val Warm = lightColorScheme(
    primary = Color(0xFF6B3F2A), secondary = Color(0xFFA6642E), tertiary = Color(0xFF315F58),
    background = Color(0xFFFFFCF7), surface = Color(0xFFFFF8EE), surfaceVariant = Color(0xFFE9D6C2),
    onPrimary = Color.White, onBackground = Color(0xFF2F1E14), onSurface = Color(0xFF2F1E14),
    onSurfaceVariant = Color(0xFF6E5744)
)
/**
 * Light green scheme, chosen only when the book's theme string is exactly "sage".
 */
private val Sage = lightColorScheme(
    primary = Color(0xFF2F5D3A), secondary = Color(0xFFC46C4E), tertiary = Color(0xFF66515D),
    background = Color(0xFFF8FCF5), surface = Color(0xFFEFF7EA), surfaceVariant = Color(0xFFD7E3D0),
    onPrimary = Color.White, onBackground = Color(0xFF16241A), onSurface = Color(0xFF16241A),
    onSurfaceVariant = Color(0xFF51614A)
)
/**
 * The only dark scheme, chosen when the theme string is exactly "dark". Its onPrimary is dark
 * rather than white so that text stays readable on the light primary.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFE0BA93), secondary = Color(0xFFFFC39A), tertiary = Color(0xFFBBD9D0),
    background = Color(0xFF14100D), surface = Color(0xFF211A15), surfaceVariant = Color(0xFF3B2D22),
    onPrimary = Color(0xFF2B1708), onBackground = Color(0xFFFFF3E3), onSurface = Color(0xFFFFF3E3),
    onSurfaceVariant = Color(0xFFD8C3B0)
)
/**
 * Root composable. The host passes the model and callbacks that act outside Compose: saving,
 * sharing and opening an Output, picking a photo, importing a book and importing a palette. After
 * the scaffold it adds the book-import confirmation, the palette-import form and the photo dialog.
 * Each of these appears only while the matching model field is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable internal fun StitchApp(model: StitchViewModel, save: (Output) -> Unit, share: (Output) -> Unit, open: (Output) -> Unit, photo: () -> Unit, importBook: () -> Unit, importPalette: () -> Unit) {
    // The scheme is chosen on every recomposition from model.book.theme, so picking a theme in
    // HelpScreen restyles the whole app at once, with no restart.
    MaterialTheme(colorScheme = when (model.book.theme) { "sage" -> Sage; "dark" -> Dark; else -> Warm }) {
        // The help screen's flag is saveable state, so help survives configuration changes.
        val snack = remember { SnackbarHostState() }; val helpVisible = rememberSaveable { mutableStateOf(false) }; var showSettings by helpVisible
        // Both handles are read here in composition and handed to the focus-clearing effect, which
        // runs as a coroutine and can't read composition locals itself.
        val focus = LocalFocusManager.current; val keyboard = LocalSoftwareKeyboardController.current
        // Any change of chart, tab, preview or help screen drops focus and hides the keyboard,
        // so no text field keeps focus on a screen that is gone.
        LaunchedEffect(model.selectedId, model.tab, model.previewOutput, showSettings, block = clearFocusEffect(focus, keyboard))
        // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
        // afterwards. A new message restarts the effect and cancels the one on screen.
        LaunchedEffect(model.message, block = showMessageEffect(model.message, snack, model))
        // Back is intercepted only while something can be closed: the help screen, a preview or an
        // open chart. On the plain library, palettes or files view the system handles back itself.
        BackHandler(model.selectedId != null || model.previewOutput != null || showSettings) {
            // The order is settings, then preview, then the open chart. The top-bar arrow below
            // follows the same order, so the gesture and the button always agree.
            if (showSettings) {
                showSettings = false
            } else if (model.previewOutput != null) {
                model.closePreview()
            } else {
                model.close()
            }
        }
        // The top bar title follows the same priority as the back logic: help first, then preview,
        // otherwise the app name. The app name also shows over an open chart, whose own title
        // appears inside Editor.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            if (showSettings) "Помощь и настройки"
                            else if (model.previewOutput != null) "Предпросмотр"
                            else "Вышивка рядом"
                        )
                    },
                    navigationIcon = {
                        if (model.selectedId != null || model.previewOutput != null || showSettings) IconButton(onClick = {
                            if (showSettings) {
                                showSettings = false
                            } else if (model.previewOutput != null) {
                                model.closePreview()
                            } else {
                                model.close()
                            }
                        }, enabled = !model.busy) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    },
                    actions = {
                        IconButton(onClick = { showSettings = !showSettings }) { Icon(Icons.Default.Settings, contentDescription = "Помощь и настройки") }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snack) },
            bottomBar = {
                // Нижняя панель вкладок скрыта в настройках и в превью.
                if (!showSettings && model.previewOutput == null) {
                    NavigationBar {
                        // The list position is the tab value. It must match the icons below and the
                        // tab branches of AppContent. Tab clicks are ignored while model.busy.
                        listOf("Схемы", "Палитры", "Файлы").forEachIndexed { index, title ->
                            NavigationBarItem(
                                selected = model.tab == index,
                                onClick = { if (!model.busy) model.tab = index },
                                icon = {
                                    Icon(
                                        when (index) {
                                            0 -> Icons.Default.GridOn
                                            1 -> Icons.Default.Palette
                                            else -> Icons.Default.Folder
                                        },
                                        contentDescription = title,
                                    )
                                },
                                label = { Text(title) },
                            )
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { pad ->
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // helpVisible is passed as the state object, not its value, so AppContent reads
                // the same saveable flag that the top bar and back handler write.
                AppContent(model, save, photo, importPalette, share, open, importBook, helpVisible, pad)
                // While busy, a translucent layer above the content consumes every pointer change
                // in an endless loop, so no tap or drag reaches the screens below. The loop ends
                // when busy turns false: the Box then leaves the composition and its pointerInput
                // coroutine is cancelled.
                if (model.busy) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .28f)).pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } }, Alignment.Center) { CircularProgressIndicator() }
            }
        }
        // Shown while the model holds a parsed book waiting for consent. The counts after import
        // are plain sums of current and incoming sizes: for example, 30 charts plus 12 incoming
        // prints 42/40. The Yes button is never disabled here; it only calls confirmImport.
        model.incomingBook?.let { incoming -> Confirm("Добавить копию книги?", "В файле ${incoming.charts.size} схем и ${incoming.palettes.size} палитр. Будут добавлены независимые копии с отметками. Текущие ${model.book.charts.size} схем и тема сохранятся. После импорта: ${model.book.charts.size + incoming.charts.size}/40 схем, ${model.book.palettes.size + incoming.palettes.size}/12 палитр.", { model.cancelImport() }, model::confirmImport) }
        // The name is remembered per imported palette id, so a different file resets it to that
        // palette's title. Save with a blank name does nothing and leaves the dialog open. The
        // dialog disappears only when the model clears incomingPalette. The info lists at most the
        // first five colours.
        model.incomingPalette?.let { imported -> var name by remember(imported.id) { mutableStateOf(imported.title) }; FormDialog("Палитра из CSV", { model.cancelPaletteImport() }, { if (name.isNotBlank()) model.confirmPaletteImport(name) }, enabled = !model.busy) { Info("${imported.colors.size} цветов. Схемы не меняются; палитра добавится к личным."); Field("Название", name, { name = it }); imported.colors.take(5).forEach { Text("${it.name} · ${hex(it.rgb)} · ${it.code}") } } }
        // The photo dialog is hidden while a chart is open, even if a photo source is present.
        if (model.photoSource != null && model.selectedId == null) PhotoDialog(model)
    }
}

// App content body: picks the screen to show from the view model state.
@Composable
private fun AppContent(
  model: StitchViewModel,
  save: (Output) -> Unit,
  photo: () -> Unit,
  importPalette: () -> Unit,
  share: (Output) -> Unit,
  open: (Output) -> Unit,
  importBook: () -> Unit,
  helpVisible: MutableState<Boolean>,
  padding: PaddingValues,
) {
  // Screens are picked in a fixed order: loading spinner, help, preview, the recovery view, then
  // the tab. The recovery view replaces charts and palettes but not the files tab. Its second
  // button therefore leads to the files list, where book export and import stay hidden while fatal
  // is set.
  Box(Modifier.fillMaxSize().padding(padding)) {
    if (model.loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
    else if (helpVisible.value) HelpScreen(model)
    else if (model.previewOutput != null) PreviewScreen(model, save)
    else if (model.fatal != null && model.tab != 2) {
      Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState())) {
        Info("Не удалось открыть сохранённую книгу: ${model.fatal}\nИсходный файл не перезаписан. Сначала сохраните его для восстановления.")
        Space()
        // Both recovery buttons are disabled while a request is running, like every other action
        // button in the app.
        Action("Сохранить исходный файл", !model.busy) { model.recovery() }
        Action("Открыть файлы", !model.busy) { model.tab = 2 }
      }
    } else if (model.tab == 0 && model.selected != null) Workspace(model, photo)
    else if (model.tab == 0) LibraryScreen(model, photo)
    else if (model.tab == 1) PalettesScreen(model, importPalette)
    else FilesScreen(model, save, share, open, importBook)
    // The thin bar is drawn over whichever screen is shown, in addition to the dimming overlay
    // that StitchApp places over the whole scaffold.
    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
  }
}

private fun paletteNameText(paletteName: MutableState<String>): String = paletteName.value

/**
 * Passes the current text to confirmPaletteImport as it stands, without trimming it or checking
 * for blanks.
 */
private fun confirmPaletteImportFrom(model: StitchViewModel, paletteName: MutableState<String>) = model.confirmPaletteImport(paletteNameText(paletteName))

// Body of the create dialog: name and size fields, the hint text and the palette chooser.
@Composable
private fun ColumnScope.CreateDialogFields(
    model: StitchViewModel,
    name: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>,
    palette: MutableState<String>
) {
    // All four states belong to the caller. The fields write straight into them, and the caller
    // parses and checks them when confirming.
    Field("Название", name.value, { name.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both size fields use the numeric keyboard, but the text is stored as typed. Empty or
        // partial input is accepted while typing and is only judged later.
        Box(Modifier.weight(1f)) { Field("Ширина, клетки", width.value, { width.value = it }, true) }
        Box(Modifier.weight(1f)) { Field("Высота, клетки", height.value, { height.value = it }, true) }
    }
    Text("Каждая сторона от 8 до 256. Цвета можно изменить позже.")
    // Without personal palettes no chooser is shown and the palette state keeps whatever id the
    // caller put there. An id that matches no palette is labelled Базовая.
    if (model.book.palettes.isNotEmpty()) Choice(
        palette.value, model.book.palettes.map { it.id },
        { id -> model.book.palettes.firstOrNull { it.id == id }?.title ?: "Базовая" },
        { palette.value = it })
}

// Диалог построения схемы из фото; ничего не показывает, пока фото не выбрано.
@Composable
private fun PhotoDialog(model: StitchViewModel) {
    // Reading photoSource once here keeps a stable non-null value for the rest of the body, even
    // though the model property itself may change later.
    val source = model.photoSource
    if (source == null) return

    // Название и размеры сбрасываются при смене фото; палитра, число цветов и фон — нет.
    val name = remember(source) { mutableStateOf("Схема из фото") }
    val stitchesText = remember(source) { mutableStateOf("48") }
    // The default rows keep the photo's aspect for 48 stitches across. For example, a 300×200
    // photo gives 200 × 48 / 300 = 32 rows, which is then clamped to 8..MAX_SIDE. A very tall
    // 100×2000 photo would give 960 and be clamped.
    val rowsText = remember(source) {
        mutableStateOf(
            (source.height * 48f / source.width).roundToInt().coerceIn(8, MAX_SIDE).toString()
        )
    }
    // These three are not keyed on source, so they survive a change of photo. An empty palette id
    // takes the colours from the photo.
    val paletteId = remember { mutableStateOf("") }
    // 12 is only the starting value. The field label says 2–48, but any parsable number is sent as
    // typed, and an unparsable one is sent as 0.
    val paletteText = remember { mutableStateOf("12") }
    val skipBackground = remember { mutableStateOf(false) }

    // The params of the last requested preview; Save stays disabled until they match params.
    val previewParams = remember { mutableStateOf<List<Any?>?>(null) }

    // все вводимые параметры; любое их изменение требует новой предварительной схемы
    val params = listOf<Any?>(name.value, stitchesText.value, rowsText.value, paletteId.value, paletteText.value, skipBackground.value)

    // A tap outside the dialog calls cancelPhoto even while busy, whereas the Отмена button is
    // disabled then.
    AlertDialog(
        onDismissRequest = model::cancelPhoto,
        confirmButton = { PhotoDialogConfirmButton(model, params, previewParams) },
        dismissButton = {
            TextButton(onClick = model::cancelPhoto, enabled = !model.busy) {
                Text("Отмена")
            }
        },
        title = { Text("Схема из фото") },
        text = {
            PhotoDialogContent(model, source, name, stitchesText, rowsText, params, paletteId, paletteText, skipBackground, previewParams)
        },
    )
}

// Scrollable body of the photo dialog: the preview (or the picked image), the title and
// size fields, the palette choice, the colour count, the background option and the
// button that builds a preview chart.
@Composable
private fun PhotoDialogContent(
    model: StitchViewModel,
    source: ImageSource,
    titleState: MutableState<String>,
    widthState: MutableState<String>,
    heightState: MutableState<String>,
    params: List<Any?>,
    paletteIdState: MutableState<String>,
    colorCountState: MutableState<String>,
    dropBackgroundState: MutableState<Boolean>,
    previewParamsState: MutableState<List<Any?>?>,
) {
    // The body scrolls within the same 440dp cap as FormDialog, because this dialog builds its own
    // AlertDialog instead of using FormDialog.
    Column(
        modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Once the model has a preview, the preview replaces the photo: a chart thumbnail with its
        // size, colour count and stitch count. Before that, the picked bitmap is shown fitted into
        // 140dp.
        model.photoPreview?.let { preview ->
            SmallChart(preview, Modifier.fillMaxWidth().height(180.dp))
            Text(
                "${preview.width} × ${preview.height} · ${preview.colors.size} цветов · ${preview.stitchCount()} стежков",
            )
        } ?: Image(
            source.bitmap.asImageBitmap(),
            "Выбранное изображение",
            Modifier.fillMaxWidth().height(140.dp),
            contentScale = ContentScale.Fit,
        )
        Field("Название", titleState.value, { titleState.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                Field("Ширина", widthState.value, { widthState.value = it }, true)
            }
            Box(Modifier.weight(1f)) {
                Field("Высота", heightState.value, { heightState.value = it }, true)
            }
        }
        // Recomputes the height from the width field and the photo's aspect. The result is not
        // clamped, so it can fall outside 8–256 and will then be sent as it is.
        OutlinedButton(onClick = { updatePreviewHeight(source, widthState, heightState) }) {
            Text("Пропорции как у фото")
        }
        // The first entry is the empty id, so photo colours are always offered and are the
        // default. Other entries are the ids of personal palettes, labelled by title.
        Choice(
            paletteIdState.value,
            listOf("") + model.book.palettes.map { it.id },
            { id ->
                // An empty id stands for the colours taken from the photo itself.
                if (id.isEmpty()) {
                    "Цвета из фото"
                } else {
                    model.book.palettes.firstOrNull { it.id == id }?.title ?: ""
                }
            },
            { paletteIdState.value = it },
        )
        // The colour count is asked for only with photo colours. With a palette the field is
        // hidden, but its value is still part of params and is still sent to generatePhoto.
        if (paletteIdState.value.isEmpty()) {
            Field("Цветов, 2–48", colorCountState.value, { colorCountState.value = it }, true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(dropBackgroundState.value, { dropBackgroundState.value = it })
            Text("Убрать почти белый фон")
        }
        Text(
            "Размер 8–256 с каждой стороны. Цвета приблизительные. Фото не хранится; сохраняются клетки и палитра.",
            style = MaterialTheme.typography.bodySmall,
        )
        // params is a new list on each composition, and != compares contents. The warning
        // therefore shows exactly when some field differs from the values of the last build
        // request, and only once a preview exists.
        if (model.photoPreview != null && previewParamsState.value != params) {
            Text("Параметры изменились: соберите новый предварительный вариант.")
        }
        // Building stays available after a preview, so the user can retry with new values.
        // requestPhoto records the params before it asks the model.
        Action("Собрать предварительную схему", !model.busy, {
            requestPhoto(
                params,
                model,
                previewParamsState,
                titleState,
                widthState,
                heightState,
                colorCountState,
                paletteIdState,
                dropBackgroundState,
            )
        })
    }
}

// Keeps the height field in proportion to the source image for the entered width.
private fun updatePreviewHeight(
    source: ImageSource,
    widthText: MutableState<String>,
    heightText: MutableState<String>
) {
    // An unparsable width falls back to 48. For example, width 64 on a 400×300 photo gives 64 ×
    // 300 / 400 = 48 rows, and "abc" on the same photo gives 36.
    val width = widthText.value.toIntOrNull() ?: 48
    heightText.value = (width.toFloat() * source.height / source.width).roundToInt().toString()
}

/**
 * Sends the dialog values to generatePhoto and records them as the params of the preview now being
 * built.
 */
private fun requestPhoto(
    params: List<Any?>,
    model: StitchViewModel,
    previewParams: MutableState<List<Any?>?>,
    title: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>,
    colorCount: MutableState<String>,
    paletteId: MutableState<String>,
    dropBackground: MutableState<Boolean>
) {
    // Records which params this request used so the confirm button can check they still match.
    previewParams.value = params
    // Unparsable numbers are sent as 0, and an empty palette id as null.
    model.generatePhoto(
        title.value,
        width.value.toIntOrNull() ?: 0,
        height.value.toIntOrNull() ?: 0,
        colorCount.value.toIntOrNull() ?: 0,
        paletteId.value.ifEmpty { null },
        dropBackground.value
    )
}

/**
 * Save button of the photo dialog. savePhoto receives no arguments and acts on the preview the
 * model already holds.
 */
@Composable
private fun PhotoDialogConfirmButton(
    model: StitchViewModel,
    params: List<Any?>,
    previewParams: MutableState<List<Any?>?>
) {
    // Saving is allowed only for a finished preview built from these same params, so a preview
    // for other params can't be saved.
    TextButton(
        onClick = { model.savePhoto() },
        enabled = model.photoPreview != null && previewParams.value == params && !model.busy
    ) { Text("Сохранить") }
}

/**
 * Screen for an open chart: a tab row over the editor, the thread list and the print options. Tabs
 * 0 and 1 share Editor, and model.workspace decides which tools and texts it shows. Any other
 * value above 2 falls to PrintScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Workspace(model: StitchViewModel, photo: () -> Unit) {
    // If no chart is selected, nothing is drawn instead of failing on a missing chart.
    val chart = model.selected ?: return
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = model.workspace) {
            listOf("Рисунок", "Вышиваю", "Нитки", "Печать").forEachIndexed { index, label ->
                Tab(
                    selected = model.workspace == index,
                    onClick = {
                        if (!model.busy) {
                            // A tab change clears the colour focus and resets the tool. The
                            // marking tab then starts on MARK, and every other tab gets PIXEL, so
                            // no tab keeps a tool from the other mode.
                            model.workspace = index
                            model.focusColor = -1
                            model.tool = if (index == 1) Tool.MARK else Tool.PIXEL
                        }
                    },
                    text = { Text(label) }
                )
            }
        }
        when (model.workspace) {
            0, 1 -> Editor(model, chart)
            2 -> ChartColors(model, chart)
            else -> PrintScreen(model = model, chart = chart)
        }
    }
}

/**
 * Generic dropdown. The button shows text(value) and each entry shows text(item). value need not
 * be one of items; it is only labelled. Picking an entry calls onSelected and closes the menu. The
 * caller must store the choice, because Choice itself keeps only its open flag.
 */
@Composable
private fun <T> Choice(
    value: T,
    items: List<T>,
    text: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    // The open flag is positional state for each Choice call site, so several choices on one
    // screen open independently.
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

/**
 * Editor for both drawing and marking. It holds a pending first cell for two-tap shapes and flags
 * for its dialogs, and passes every edit to model.stroke or the marking calls. The canvas below
 * reports taps and drags through the two callbacks defined here.
 */
@Composable
private fun Editor(model: StitchViewModel, ch: Chart) {
    // Keyed on chart id and tool, so switching either drops a half-made line or rectangle.
    var first by remember(ch.id, model.tool) { mutableStateOf<Pair<Int, Int>?>(null) }
    var coordOpen by remember { mutableStateOf(false) }
    // null hides the whole-colour confirmation. The button only ever sets true, and that value is
    // passed on as the mark flag.
    var markColor by remember { mutableStateOf<Boolean?>(null) }
    var resetOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }

    // Отрезок и прямоугольник задаются двумя касаниями: первое запоминается, второе строит фигуру.
    fun point(x: Int, y: Int) {
        // Example with LINE: a tap at (2, 3) only stores it and draws nothing. A later tap at (7,
        // 3) clears it and sends both cells as one stroke. Other tools stroke each tapped cell at
        // once.
        val start = first
        if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
            if (start == null) {
                first = x to y
            } else {
                first = null
                model.stroke(listOf(start, x to y))
            }
        } else {
            model.stroke(listOf(x to y))
        }
    }

    // Workspace tab 1 is marking mode. It limits the tools to marking and moving and shows
    // progress instead of size.
    val marking = model.workspace == 1
    val tools = if (marking) {
        listOf(Tool.MARK, Tool.UNMARK, Tool.MOVE)
    } else {
        listOf(Tool.PIXEL, Tool.ERASE, Tool.FILL, Tool.LINE, Tool.RECT, Tool.MOVE)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Text(ch.title, Modifier.padding(top = 7.dp), style = MaterialTheme.typography.titleSmall)
        // The percentage is progress() × 100 rounded, so 0.456 shows 46%. Size in cm and count
        // come from the chart itself.
        Text(
            if (marking) {
                "${ch.doneCount()} / ${ch.stitchCount()} стежков · ${(ch.progress() * 100).roundToInt()}%"
            } else {
                "${ch.width} × ${ch.height} клеток · ${ch.sizeCm()} см · каунт ${ch.count}"
            },
            style = MaterialTheme.typography.bodySmall
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The tool list depends on the mode, but model.tool is not forced into it here.
            // Workspace resets the tool on every tab change instead.
            Choice(model.tool, tools, ::toolName, { model.tool = it }, Modifier.weight(1f))
            OutlinedButton(
                onClick = { coordOpen = true },
                enabled = !model.busy && model.tool != Tool.MOVE
            ) { Text("XY") }
            // Undo and redo are enabled from the model's counts and are off while busy, like the
            // other edits.
            IconButton(onClick = { model.undo() }, enabled = model.undoCount > 0 && !model.busy) { Text("↶") }
            IconButton(onClick = { model.redo() }, enabled = model.redoCount > 0 && !model.busy) { Text("↷") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The clamp affects only the shown label: after colours are removed, selectedColor may
            // point past the list, and the label then shows the last colour while the stored value
            // stays as it was.
            Choice(
                model.selectedColor.coerceAtMost(ch.colors.lastIndex),
                ch.colors.indices.toList(),
                { "${SYMBOLS[it]} · ${ch.colors[it].name}" },
                {
                    model.selectedColor = it
                    // With focus on, choosing another colour moves the focus with it, so the
                    // highlighted colour always follows the choice.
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
                // focusColor −1 means no focus. Checking the box sets the focus to the selected
                // colour and unchecking sets −1 again.
                Checkbox(
                    checked = model.focusColor >= 0,
                    onCheckedChange = { model.focusColor = if (it) model.selectedColor else -1 }
                )
                Text("Показать выбранный цвет", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The hint follows a priority: a pending first cell, shown 1-based, then the move, two-tap
        // and single-cell tool hints.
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
        // Focus applies only in marking mode, where marks are always shown. In drawing mode, marks
        // follow the print screen's showMarks checkbox. Input is off while busy.
        ChartCanvas(
            ch,
            model.tool,
            model.style,
            if (marking) model.focusColor else -1,
            marking || model.showMarks,
            !model.busy,
            first,
            { x, y -> point(x, y) },
            { pts ->
                if (model.tool in listOf(Tool.LINE, Tool.RECT)) {
                    // A drag with LINE or RECT cancels a pending first tap, so a stale start point
                    // can't join a later tap.
                    first = null
                }
                // The whole dragged cell list goes to the model in one call, for every tool that
                // drags.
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

    // Column and row text live inside this branch, so closing the dialog discards them and each
    // opening starts at 1, 1.
    if (coordOpen) {
        var colText by remember { mutableStateOf("1") }
        var rowText by remember { mutableStateOf("1") }
        FormDialog(
            "Клетка по координатам",
            { coordOpen = false },
            {
                // Non-numeric or out-of-range input does nothing and leaves the dialog open. Valid
                // input is made 0-based and goes through point, so with LINE or RECT two entries
                // build one shape.
                val x = colText.toIntOrNull()
                val y = rowText.toIntOrNull()
                if (x != null && y != null && x in 1..ch.width && y in 1..ch.height) {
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
        // The details dialog closes itself through the lambda, either on Отмена or once its save
        // has landed.
        DetailsDialog(model, ch) { detailsOpen = false }
    }
    // The text names the symbol of the selected colour. Confirm clears markColor after Yes, so the
    // dialog closes without waiting for the model.
    markColor?.let { mark ->
        Confirm(
            "Отметить весь цвет?",
            "Будут отмечены все стежки цвета ${SYMBOLS[model.selectedColor]}. Можно отменить действие.",
            { markColor = null },
            { model.markSelectedColor(mark) }
        )
    }
    // Reset is asked for only in marking mode. onDismiss runs after Yes too, so the dialog closes
    // right after resetMarks is called.
    if (resetOpen) {
        Confirm(
            "Сбросить все отметки?",
            "Рисунок и палитра останутся. Отметки можно вернуть кнопкой «Отменить», пока схема открыта.",
            { resetOpen = false },
            { model.resetMarks() }
        )
    }
}

/** Cell tap: LINE and RECT take two taps (start and end cell); other tools stroke the single cell. */
private fun editorPoint(model: StitchViewModel, pendingPoint: MutableState<Pair<Int, Int>?>, x: Int, y: Int) {
    // Ignores taps while busy. With LINE or RECT the first cell is stored in the caller's state
    // together with a prompt to the user; the second cell sends both as one stroke and clears the
    // state.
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

/**
 * Missing or non-numeric input becomes 0, which after the 1-based shift is −1 and is rejected with
 * a message. For example, "5" and "3" on a 10×10 chart reach editorPoint as (4, 2), and then the
 * editing flag is cleared.
 */
private fun applyCoordinates(chart: Chart, model: StitchViewModel, xInput: MutableState<String>, yInput: MutableState<String>, pendingPoint: MutableState<Pair<Int, Int>?>, editingCell: MutableState<Boolean>) {
    val x = (xInput.value.toIntOrNull() ?: 0) - 1
    val y = (yInput.value.toIntOrNull() ?: 0) - 1
    if (x !in 0 until chart.width || y !in 0 until chart.height) {
        model.report("Координаты вне схемы")
        return
    }
    // Same flow as a cell tap.
    editorPoint(model, pendingPoint, x, y)
    editingCell.value = false
}

/**
 * Interactive grid for one chart. It tracks its own pixel size, zoom and pan, turns taps and drags
 * into 0-based cells through target, and redraws through drawChartLayer. In MOVE it takes pinch
 * and pan only. The zoom buttons below always work, even when editing is disabled.
 */
@Composable
private fun ChartCanvas(
    chart: Chart,
    tool: Tool,
    style: ChartStyle,
    focus: Int,
    marks: Boolean,
    enabled: Boolean,
    highlight: Pair<Int, Int>?,
    onPointSelected: (Int, Int) -> Unit,
    onStrokeEnd: (List<Pair<Int, Int>>) -> Unit,
    modifier: Modifier
) {
    // Not keyed on the chart, because it mirrors the canvas size from onSizeChanged, which stays
    // valid when another chart is shown.
    val size = remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan restart at the fitted, centred view for each chart id.
    val zoom = remember(chart.id) { mutableFloatStateOf(1f) }
    val pan = remember(chart.id) { mutableStateOf(Offset.Zero) }
    // The last touched cell, shown 1-based under the canvas. It is cleared for each chart.
    var coordinatesLabel by remember(chart.id) { mutableStateOf("") }
    // The pointer coroutines restart only when chart.id, tool or enabled change. Reading the
    // callbacks through updated state lets a running gesture call the newest lambdas, which
    // capture fresh model state, without restarting.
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
                .onSizeChanged { size.value = it }
                .semantics {
                    contentDescription = "Сетка ${chart.width} на ${chart.height}, ${toolName(tool)}"
                }
                .pointerInput(chart.id, tool, enabled) {
                    // MOVE replaces the tap handler with pinch and pan, so taps never edit in move
                    // mode.
                    if (tool == Tool.MOVE) {
                        detectTransformGestures(panZoomLock = false) { centroid, panChange, zoomChange, _ ->
                            if (enabled) {
                                // The new pan comes from the old pan and the prospective zoom, so
                                // adjustZoom computes it before zoom is written.
                                adjustZoom(chart, size, pan, zoom, zoom.floatValue * zoomChange, centroid, panChange)
                            }
                        }
                    } else {
                        // Taps outside the chart give a null cell and are ignored. Inside, the
                        // label is updated first and then the editor's point callback is called.
                        detectTapGestures { offset ->
                            if (enabled) {
                                val cell = target(chart, size, zoom, pan, offset)
                                if (cell != null) {
                                    coordinatesLabel = "Столбец ${cell.first + 1} · строка ${cell.second + 1}"
                                    currentPoint(cell.first, cell.second)
                                }
                            }
                        }
                    }
                }
                .pointerInput(chart.id, tool, enabled) {
                    // MOVE and FILL get no drag strokes, so FILL acts only on taps.
                    if (tool == Tool.MOVE || tool == Tool.FILL) return@pointerInput
                    // Cells of the current drag in visiting order. The list is cleared on start,
                    // end and cancel, so no cells carry over into the next stroke.
                    val dragging = mutableListOf<Pair<Int, Int>>()
                    detectDragGestures(onDragStart = { position ->
                        dragging.clear()
                        if (enabled) target(chart, size, zoom, pan, position)?.let { dragging.add(it) }
                    }, onDragEnd = {
                        if (enabled && dragging.isNotEmpty()) currentStroke(dragging.toList())
                        dragging.clear()
                    }, onDragCancel = {
                        dragging.clear()
                    }, onDrag = { change, _ ->
                        if (enabled) {
                            val cell = target(chart, size, zoom, pan, change.position)
                            // Only consecutive repeats are dropped. Moving within one cell adds it
                            // once, but going back to an earlier cell adds it again.
                            if (cell != null && dragging.lastOrNull() != cell) {
                                dragging.add(cell)
                                coordinatesLabel = "Столбец ${cell.first + 1} · строка ${cell.second + 1}"
                            }
                            // The change is consumed only while enabled, so other pointer handlers
                            // skip the events this drag has used.
                            change.consume()
                        }
                    })
                }
        ) {
            // drawChartLayer reads size, zoom and pan from state, so any change to them redraws
            // the canvas.
            drawChartLayer(chart, highlight, size, zoom, pan, style, marks, focus)
        }
        if (coordinatesLabel.isNotEmpty()) {
            Text(coordinatesLabel, style = MaterialTheme.typography.labelSmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The buttons step the zoom by 1.5 around the view centre. adjustZoom clamps to 1–20,
            // so 1 / 1.5 snaps back to 1 and 20 × 1.5 stays at 20.
            IconButton(onClick = { adjustZoom(chart, size, pan, zoom, zoom.floatValue / 1.5f) }) { Icon(Icons.Rounded.ZoomOut, "Уменьшить масштаб") }
            Text("${(zoom.floatValue * 100).roundToInt()}%", style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = { adjustZoom(chart, size, pan, zoom, zoom.floatValue * 1.5f) }) { Icon(Icons.Rounded.ZoomIn, "Увеличить масштаб") }
            // Fit resets zoom to 1 and pan to zero, which is the fitted, centred view that
            // cellSize and origin compute.
            TextButton(onClick = { setChartCanvasZoom(zoom, 1f); pan.value = Offset.Zero }) { Text("Вписать") }
        }
    }
}

// The details dialog for a chart, with its editable title, note and count fields and its save action.
@Composable
private fun DetailsDialog(model: StitchViewModel, chart: Chart, close: () -> Unit) {
    // The fields are keyed on chart id, so another chart starts from its own values. The saving
    // flag is not keyed.
    var title by remember(chart.id) { mutableStateOf(chart.title) }
    var note by remember(chart.id) { mutableStateOf(chart.note) }
    var count by remember(chart.id) { mutableStateOf(chart.count.toString()) }
    var saving by remember { mutableStateOf(false) }
    // Closes once the saved chart reflects the entered values.
    LaunchedEffect(model.busy, chart.updatedAt) {
        // The title is compared trimmed but the note exactly, and count must parse to the stored
        // number. After a failed save the stored values still differ, so the dialog stays open
        // with the input intact.
        if (saving && !model.busy && chart.title == title.trim() && chart.note == note &&
            chart.count == count.toIntOrNull()) close()
    }
    // For example, a title of Розы, an empty note and count 14 pass. Count 4 or 41, a blank title
    // or an 81-character title disable Save.
    val valid = !model.busy && title.isNotBlank() && title.length <= 80 && note.length <= 1500 &&
        (count.toIntOrNull() ?: 0) in 5..40
    // saving is set before the request, so the effect above can tell a finished save apart from
    // unrelated chart updates.
    FormDialog("Сведения о схеме", close, { saving = true; model.editDetails(chart.id, title, note, count.toIntOrNull() ?: 0) }, enabled = valid) {
        Field("Название, до 80", title, { title = it })
        Field("Заметка, до 1500", note, { note = it }, lines = 3)
        Field("Каунт, крестиков на дюйм", count, { count = it }, number = true)
        Text("Каунт 5–40. Размер вычисляется без припусков; расход ниток не рассчитывается.")
    }
}

/**
 * Thread list of the open chart, three colours per page. Each card has a menu to edit, replace or
 * remove its colour, and the states below pick which dialog is shown. A palette can also be saved
 * from the chart's colours.
 */
@Composable
private fun ChartColors(
    model: StitchViewModel,
    chart: Chart,
) {
    var page by remember(chart.id) { mutableIntStateOf(0) }
    var editSwatch by remember { mutableStateOf<Int?>(null) }
    var newSwatch by remember { mutableStateOf(false) }
    var savePalette by remember { mutableStateOf(false) }
    var replaceSwatch by remember { mutableStateOf<Int?>(null) }
    var removeSwatch by remember { mutableStateOf<Int?>(null) }
    val swatchesPerPage = 3
    // Pages hold 3 colours and the count rounds up. For example, 7 colours give (7 + 2) / 3 = 3
    // pages, showing 3, 3 and 1 colours.
    val pageCount = (chart.colors.size + swatchesPerPage - 1) / swatchesPerPage
    // Keep the page valid after colours were added or removed.
    page = page.coerceIn(0, pageCount - 1)
    // counts and markedCounts are per-colour arrays indexed like chart.colors. The card texts and
    // the remove rule read them by the colour's index.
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
            OutlinedButton(
                onClick = { newSwatch = true },
                enabled = chart.colors.size < MAX_COLORS && !model.busy,
                modifier = Modifier.weight(1f),
            ) { Text("Добавить цвет") }
            OutlinedButton(
                onClick = { savePalette = true },
                enabled = !model.busy,
                modifier = Modifier.weight(1f),
            ) { Text("Сохранить палитру") }
        }
        // Only this page's indices are listed, and they remain indices into the whole chart, so
        // symbols and menu actions stay aligned with the chart's colours.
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
                    // 0xFF000000 or rgb adds full alpha to the stored 24-bit colour, so the swatch
                    // is drawn opaque.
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
                        // The weighted sum reaches 255 000 for white, and 145 000 is the cut. Mid
                        // grey 0x808080 gives 128 × 1000 = 128 000 and gets a white symbol. Pure
                        // yellow gives 255 × 886 = 225 930 and gets black.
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
                            // Replace needs at least one other colour to move the stitches to.
                            DropdownMenuItem(text = { Text("Заменить нитки") },
                                enabled = chart.colors.size > 1,
                                onClick = { menu = false; replaceSwatch = index })
                            // Removal is offered only for a colour with no stitches, judged by the
                            // counts array.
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
            // Paging stops at page 0 and at pageCount − 1. The page index is also clamped above,
            // after colours change.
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
    // Editing and adding share SwatchDialog, and a null slot means a new swatch.
    editSwatch?.let {
        SwatchDialog(model, chart, it) { editSwatch = null }
    }
    if (newSwatch) {
        SwatchDialog(model, chart, null) { newSwatch = false }
    }
    if (savePalette) {
        // These states live inside the branch, so each opening starts with the chart's title and a
        // fresh palette count.
        var name by remember { mutableStateOf("${chart.title} · цвета") }
        var started by remember { mutableStateOf(false) }
        // Captured when the dialog opens. Any growth after that, such as 4 palettes before and 5
        // now, counts as the save having landed.
        val before = remember { mutableIntStateOf(model.book.palettes.size) }
        // Close the dialog once the started save has added a palette.
        LaunchedEffect(model.book.palettes.size) {
            if (started && model.book.palettes.size > before.intValue) savePalette = false
        }
        // Save is also disabled once there are 12 palettes, the same limit PalettesScreen prints.
        FormDialog(
            "Сохранить личную палитру",
            { savePalette = false },
            {
                started = true
                model.savePalette(chart.id, name)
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
    // The default target is the first other colour: replacing index 0 in a 3-colour chart starts
    // at 1, and replacing index 2 starts at 0. The radio list leaves out the replaced colour.
    replaceSwatch?.let { index ->
        var target by remember { mutableIntStateOf(if (index == 0 && chart.colors.size > 1) 1 else 0) }
        // Replace closes right after sending the request and does not wait for the model.
        FormDialog(
            "Заменить стежки ${SYMBOLS[index]}",
            { replaceSwatch = null },
            { model.replaceColor(chart.id, index, target); replaceSwatch = null },
            confirmText = "Заменить",
            enabled = !model.busy && target != index,
        ) {
            Text("На что заменить")
            chart.colors.indices.filter { it != index }.forEach { option ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(target == option, { target = option })
                    Text("${SYMBOLS[option]}  ${chart.colors[option].name} (${hex(chart.colors[option].rgb)})")
                }
            }
            Text("Клетки сохранят геометрию, но все отметки выбранного цвета откроются " +
                "заново. Действие можно отменить.", style = MaterialTheme.typography.bodySmall)
        }
    }
    // The index comes from the page where the menu was opened. Confirm clears removeSwatch after
    // Yes, so the dialog closes before removeColor has finished.
    removeSwatch?.let { index ->
        Confirm(
            title = "Убрать цвет?",
            text = "Удаляется только неиспользуемый цвет ${chart.colors[index].name}. " +
                "Символы следующих цветов сдвинутся; рисунок сохранится.",
            onDismiss = { removeSwatch = null },
            onConfirm = { model.removeColor(chart.id, index) },
        )
    }
}

/**
 * Small readers and writers around remembered state. Each only returns or assigns the value and
 * adds no logic.
 */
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

/**
 * Menu entries for rename, replace and delete. Each one closes the menu and stores this colour's
 * index in the matching state, and the caller shows the dialog that state selects.
 */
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
    DropdownMenuItem(
        text = { Text("Переименовать…") },
        onClick = {
            menu.value = false
            setChartColorsValue(renameIdx, idx)
        },
    )
    DropdownMenuItem(
        text = { Text("Заменить цвет…") },
        onClick = {
            menu.value = false
            setChartColorsValueTwo(replaceIdx, idx)
        },
    )
    // Only an unused color can be removed, and the palette keeps at least one color.
    DropdownMenuItem(
        text = { Text("Удалить цвет") },
        enabled = counts[idx] == 0 && chart.colors.size > 1,
        onClick = {
            menu.value = false
            setChartColorsValueThree(removeIdx, idx)
        },
    )
}

private fun readPickText(state: MutableState<String>) = state.value

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun setFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMode(state: MutableIntState) = state.intValue

/**
 * Marks the save as started before asking the model, so a closing check that watches the flag sees
 * it when the palette list grows.
 */
private fun savePaletteClick(
    model: StitchViewModel,
    chart: Chart,
    saved: MutableState<Boolean>,
    name: MutableState<String>,
) {
    setFlag4(saved, true)
    model.savePalette(chart.id, readPickText(name))
}

/**
 * Name field for a palette save, with a note giving the chart's colour count.
 */
@Composable
private fun ColumnScope.nameFormContent(chart: Chart, name: MutableState<String>) {
    val nameForm = readPickText(name)
    Field("Название", nameForm, { setChartColorsText(name, it) })
    Text("${chart.colors.size} цветов; палитры не меняют готовые схемы.")
}

/**
 * Lets the user choose a replacement among all other colours. The choice is stored in replaceTo,
 * which replaceColorClick reads.
 */
@Composable
private fun ColumnScope.replaceDialogContent(chart: Chart, replaceTo: MutableIntState, idx: Int) {
    Text("Заменятся все клетки этого цвета. Их отметки снимутся; исходный цвет останется в палитре.")
    val replaceChoose = readIndexState(replaceTo)
    Choice(replaceChoose, chart.colors.indices.filter { it != idx }, { "${SYMBOLS[it]} · ${chart.colors[it].name}" }, { setChartColorsIndex(replaceTo, it) })
}

private fun readIndexState(state: MutableIntState) = state.intValue

/**
 * Sends the replacement and then clears the picked index at once, which hides any dialog the
 * caller keys on it.
 */
private fun replaceColorClick(
    model: StitchViewModel,
    chart: Chart,
    idx: Int,
    replaceTo: MutableIntState,
    replaceIdx: MutableState<Int?>,
) {
    model.replaceColor(chart.id, idx, readIndexState(replaceTo))
    setChartColorsValueTwo(replaceIdx, null)
}

private fun removeColorClick(
    model: StitchViewModel,
    chart: Chart,
    idx: Int,
) {
    model.removeColor(chart.id, idx)
}

/**
 * Add or edit dialog for one colour of a chart. A null slot adds a colour, and an index edits that
 * colour. It sends the typed values to the model and closes itself once the chart shows the
 * result. While the request is running the buttons are off, and a failed save leaves the dialog
 * open.
 */
@Composable
private fun SwatchDialog(model: StitchViewModel, chart: Chart, slot: Int?, onClose: () -> Unit) {
    // The edited colour, or null when adding. It seeds the fields: defaults are Мой цвет, #669BAD
    // and an empty code.
    val existing = slot?.let { chart.colors[it] }
    val name = remember { mutableStateOf(existing?.name ?: "Мой цвет") }
    val hex = remember { mutableStateOf(existing?.let { hex(it.rgb) } ?: "#669BAD") }
    val code = remember { mutableStateOf(existing?.code.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    // Colour count when the dialog opened. A larger count later means the add went through.
    val startedWithColors = remember { mutableIntStateOf(chart.colors.size) }
    // Closes once a save has finished: either a new swatch appeared or the edited one matches the input.
    LaunchedEffect(model.busy, chart.colors) {
        // For edits, the stored swatch must equal the trimmed input. The hex is compared ignoring
        // case, after a missing '#' is added, so input a1b2c3 matches a stored colour whose hex()
        // form is #A1B2C3.
        if (saving.readSaving() && !model.busy) {
            if (chart.colors.size > startedWithColors.readCount()) onClose()
            else if (
                slot != null &&
                chart.colors.getOrNull(slot)?.let {
                    it.name == name.readName().trim() &&
                        it.code == code.readCode().trim() &&
                        hex(it.rgb).equals(
                            hex.readHex().trim().let { h -> if (h.startsWith("#")) h else "#$h" },
                            ignoreCase = true,
                        )
                } == true
            ) onClose()
        }
    }
    // Only surrounding spaces and one leading '#' are removed before the check. #669BAD and "
    // 669bad " validate, while ff00 and #12345G do not.
    val cleanHex = hex.readHex().trim().removePrefix("#")
    val valid = name.readName().isNotBlank() && name.readName().length <= 64 &&
        code.readCode().length <= 48 && Regex("[A-Fa-f0-9]{6}").matches(cleanHex)
    FormDialog(
        if (slot == null) "Добавить цвет" else "Цвет ${SYMBOLS[slot]}", onClose,
        {
            // The flag must be set before the request, so the effect above can close the dialog
            // once busy clears. The raw text, with or without '#', is sent as typed.
            saving.setSaving(true)
            if (slot == null) model.addSwatch(chart.id, name.readName(), hex.readHex(), code.readCode())
            else model.editSwatch(chart.id, slot, name.readName(), hex.readHex(), code.readCode())
        },
        enabled = !model.busy && valid,
    ) {
        Field("Название, до 64", name.readName(), { name.setSwatchName(it) })
        Field("HEX, 6 знаков", hex.readHex(), { hex.setSwatchHex(it) })
        Field("Номер или код нити", code.readCode(), { code.setSwatchCode(it) })
        // The sample appears for any text that parses as hex within range, even before all six
        // digits are typed: FF already shows pure blue.
        cleanHex.toIntOrNull(16)?.let { value ->
            if (value in 0..0xFFFFFF) Box(
                Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF000000.toInt() or value), RoundedCornerShape(8.dp)),
            )
        }
        Text("Каталогов брендов в комплекте нет. Код и цвет вводятся вами; оттенок ниток сверяйте с образцом.")
    }
}

// Accessors for the dialog's remembered state.
private fun MutableState<String>.readName(): String = value
private fun MutableState<String>.setSwatchName(value: String) { this.value = value }
private fun MutableState<String>.readHex(): String = value
private fun MutableState<String>.setSwatchHex(value: String) { this.value = value }
private fun MutableState<String>.readCode(): String = value
private fun MutableState<String>.setSwatchCode(value: String) { this.value = value }
private fun MutableState<Boolean>.readSaving(): Boolean = value
private fun MutableState<Boolean>.setSaving(value: Boolean) { this.value = value }
private fun MutableIntState.readCount(): Int = intValue

/**
 * Export options for the open chart. Each button asks the model to export one format, and the
 * finished files appear in the Files tab.
 */
@Composable
private fun PrintScreen(model: StitchViewModel, chart: Chart) {
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Печатная схема", style = MaterialTheme.typography.headlineSmall)
        Space()
        Info(
            "${chart.title}\n${chart.width} × ${chart.height} крестиков · ${chart.stitchCount()} стежков.\n" +
                "PDF: общий вид, полная легенда и крупные фрагменты 42 × 56 с координатами."
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This flag is shared with Editor, where it decides whether the drawing view shows
            // marks.
            Checkbox(model.showMarks, { model.showMarks = it })
            Text("Включать отметки прогресса")
        }
        // The format is passed as a lowercase string: pdf, png or csv here, and book from
        // FilesScreen.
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

// Palette list with the CSV import action and the rename/delete dialogs for a selected palette.
@Composable private fun PalettesScreen(model: StitchViewModel, onImport: () -> Unit) {
    // Palette waiting for delete confirmation. null means no dialog is shown.
    val confirmingPaletteDelete = remember { mutableStateOf<ThreadPalette?>(null) }
    val editingPaletteState = remember { mutableStateOf<ThreadPalette?>(null) }
    var editingPalette by editingPaletteState
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Личные палитры", style = MaterialTheme.typography.headlineSmall); Text("${model.book.palettes.size}/12 · до 48 цветов в каждой") }
        item { Action("Импортировать палитру CSV", !model.busy, onImport) }
        item { Info("Системные справочники не редактируются или не удаляются; удаление личной палитры отдельно просит подтверждение.") }
        // The rows receive both states, which is how a row opens the rename dialog and the delete
        // confirmation below.
        palettesItemContent(model.book.palettes, model, editingPaletteState, confirmingPaletteDelete)
        if (model.book.palettes.isEmpty()) item { Info("У вас пока нет личных палитр. Импортируйте первую CSV, чтобы начать.") }
    }
    // Yes deletes by id, and Confirm then clears the state, closing the dialog at once.
    confirmingPaletteDelete.value?.let { p -> Confirm("Удалить личную палитру?", "Цвета готовых схем останутся. Удалится только личная палитра ${p.title}.", { confirmingPaletteDelete.value = null }) { model.deletePalette(p.id) } }
    editingPalette?.let { palette ->
        val title = remember(palette.id) { mutableStateOf(palette.title) }
        // After a save was submitted, the dialog closes once the book shows the trimmed new title.
        val saving = remember { mutableStateOf(false) }
        // Re-runs whenever the palette list changes, and closes the dialog only if a save is
        // pending and the stored title equals the trimmed input. A failed save never closes it,
        // because the stored title stays as it was.
        LaunchedEffect(model.book.palettes) {
            if (saving.value &&
                model.book.palettes.firstOrNull { it.id == palette.id }?.title == title.value.trim()
            ) editingPalette = null
        }
        // The title is sent untrimmed. The close check compares the stored title with the trimmed
        // input, so surrounding spaces don't keep the dialog open.
        val submit = {
            saving.value = true
            model.renamePalette(palette.id, title.value)
        }
        // Save needs a non-blank title of at most 80 characters and is off while busy.
        FormDialog("Имя палитры", { editingPalette = null }, submit, enabled = !model.busy && title.value.isNotBlank() && title.value.length <= 80) {
            Field("Название", title.value, { title.value = it })
        }
    }
}

/**
 * Lists stored outputs as cards with actions that go through the host callbacks or the model.
 * While the book loaded normally it also offers a full book copy and a book import. Delete asks
 * for confirmation first.
 */
@Composable
private fun FilesScreen(
    model: StitchViewModel,
    save: (Output) -> Unit,
    share: (Output) -> Unit,
    open: (Output) -> Unit,
    importBook: () -> Unit
) {
    // Output file waiting for delete confirmation, null while no dialog is shown
    val deleteTargetState = remember { mutableStateOf<Output?>(null) }
    var deleteTarget by deleteTargetState
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Копии и документы", style = MaterialTheme.typography.headlineSmall); Text("${model.outputs.size}/60 файлов · до 100 МиБ") }
        // While the stored book failed to load, book copy and import are both hidden, and only
        // existing outputs are listed.
        if (model.fatal==null) {
            item { Action("Копия всех схем и отметок", !model.busy) { model.export("book") } }
            item { OutlinedButton(importBook, Modifier.fillMaxWidth(), enabled=!model.busy) { Text("Импортировать копию книги") } }
        }
        // Keyed by file path, so cards keep their state when the list changes order.
        items(model.outputs, key={it.file.path}) { output ->
            Card {
                FilesCardContent(output, model, save, share, open, deleteTargetState)
            }
        }
        if (model.outputs.isEmpty()) item { Text("Сначала создайте PDF, PNG или CSV в разделе «Печать» открытой схемы.", color=MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // Yes passes the Output itself to deleteOutput, and Confirm then clears the target.
    deleteTarget?.let { output ->
        Confirm(
            "Удалить выходной файл?",
            "Схемы и отметки в книге останутся. Удалится только ${output.file.name}. Его можно создать заново.",
            { deleteTarget=null },
            { model.deleteOutput(output) }
        )
    }
}

// The preview screen shows the rendered page with its page controls and a button that acts on
// the previewed output. Nothing is shown until both the output and its bitmap are available.

@Composable
private fun PreviewScreen(
    model: StitchViewModel,
    onSave: (Output) -> Unit,
) {
    // Both values must be present. Until the model has rendered the page bitmap, the screen stays
    // empty.
    val output = model.previewOutput ?: return
    val bitmap = model.previewBitmap ?: return
    Column(
        Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = output.title, style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Page changes go back through model.preview with the same output and the neighbouring
            // index. The buttons stop at page 0 and at previewPages − 1 and are off while busy.
            IconButton(
                onClick = { model.preview(output, model.previewPage - 1) },
                enabled = model.previewPage > 0 && !model.busy,
                content = { Icon(Icons.AutoMirrored.Filled.NavigateBefore, null) },
            )
            Text(
                text = "${model.previewPage + 1} / ${model.previewPages}",
            )
            IconButton(
                onClick = { model.preview(output, model.previewPage + 1) },
                enabled = model.previewPage + 1 < model.previewPages && !model.busy,
                content = { Icon(Icons.AutoMirrored.Filled.NavigateNext, null) },
            )
            // Saving hands the Output to the host callback, not the rendered bitmap.
            OutlinedButton(
                onClick = { onSave(output) },
                enabled = !model.busy,
                content = {
                    Icon(Icons.Default.SaveAlt, null)
                    Text("Сохранить PDF", Modifier.padding(start = 8.dp))
                },
            )
        }
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription =
                "Весь созданный документ, страница ${model.previewPage + 1}",
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFFE5E5DF)),
            contentScale = ContentScale.Fit,
        )
        Text(
            "Предпросмотр вашего файла. Для печати сохраните PDF в выбранную папку.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Theme picker, fixed help texts and a toggled license block.
 */
@Composable
private fun HelpScreen(model: StitchViewModel) {
    var licenseOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("\u041A\u0440\u0435\u0441\u0442\u0438\u043A \u0437\u0430 \u043A\u0440\u0435\u0441\u0442\u0438\u043A\u043E\u043C", style = MaterialTheme.typography.headlineSmall)
        // The chosen key goes to model::theme, and StitchApp maps it to a scheme. The label's else
        // branch covers "dark" and any other key.
        Choice(
            model.book.theme,
            listOf("warm", "sage", "dark"),
            {
                when (it) {
                    "warm" -> "\u0422\u0451\u043F\u043B\u0430\u044F"
                    "sage" -> "\u0417\u0435\u043B\u0451\u043D\u0430\u044F"
                    else -> "\u0422\u0451\u043C\u043D\u0430\u044F"
                }
            },
            model::theme
        )
        Space()

        Info(
            "\u0421\u0445\u0435\u043C\u044B \u0440\u0430\u0431\u043E\u0442\u0430\u044E\u0442 \u0431\u0435\u0437 \u0441\u0435\u0442\u0438 \u0438 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0430. " +
                "\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435 \u0438 \u043F\u0435\u0440\u0435\u0434\u0430\u0447\u0430 PDF/CSV \u2014 " +
                "\u0440\u0430\u0437\u043E\u0432\u0430\u044F \u043F\u043E\u043A\u0443\u043F\u043A\u0430 PRO \u0447\u0435\u0440\u0435\u0437 Lava; \u0434\u043B\u044F " +
                "\u043F\u043E\u043A\u0443\u043F\u043A\u0438 \u0438 \u043F\u043E\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043D\u0438\u044F \u0434\u043E\u0441\u0442\u0443\u043F\u0430 " +
                "\u043D\u0443\u0436\u0435\u043D \u0438\u043D\u0442\u0435\u0440\u043D\u0435\u0442. " +
                "\u041A\u043B\u0435\u0442\u043A\u0430 \u2014 \u043F\u043E\u043B\u043D\u044B\u0439 \u043A\u0440\u0435\u0441\u0442. " +
                "\u0412 \u0440\u0435\u0436\u0438\u043C\u0435 \u00AB\u0414\u0432\u0438\u0433\u0430\u0442\u044C\u00BB \u0434\u043E\u0441\u0442\u0443\u043F\u043D\u044B " +
                "\u0434\u0432\u0438\u0436\u0435\u043D\u0438\u0435 \u0438 \u043C\u0430\u0441\u0448\u0442\u0430\u0431 " +
                "\u0434\u0432\u0443\u043C\u044F \u043F\u0430\u043B\u044C\u0446\u0430\u043C\u0438; \u043A\u043D\u043E\u043F\u043A\u0438 " +
                "\u043C\u0430\u0441\u0448\u0442\u0430\u0431\u0430 \u0440\u0430\u0431\u043E\u0442\u0430\u044E\u0442 \u0432\u0441\u0435\u0433\u0434\u0430. " +
                "\u00AB\u041A\u043B\u0435\u0442\u043A\u0430\u00BB \u043F\u043E\u0437\u0432\u043E\u043B\u044F\u0435\u0442 " +
                "\u0442\u043E\u0447\u043D\u043E \u0432\u0432\u0435\u0441\u0442\u0438 \u043A\u043E\u043E\u0440\u0434\u0438\u043D\u0430\u0442\u044B."
        )
        Space()

        Info(
            "\u041E\u0442\u043C\u0435\u0442\u043A\u0438 \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u044E\u0442\u0441\u044F " +
                "\u0432\u043C\u0435\u0441\u0442\u0435 \u0441\u043E \u0441\u0445\u0435\u043C\u043E\u0439. " +
                "\u0418\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0435 \u0446\u0432\u0435\u0442\u0430 " +
                "\u043A\u043B\u0435\u0442\u043A\u0438 \u0441\u043D\u0438\u043C\u0430\u0435\u0442 \u0435\u0451 " +
                "\u043E\u0442\u043C\u0435\u0442\u043A\u0443. " +
                "\u041F\u043E\u0441\u043B\u0435\u0434\u043D\u0438\u0435 30 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 " +
                "\u043C\u043E\u0436\u043D\u043E \u043E\u0442\u043C\u0435\u043D\u0438\u0442\u044C, " +
                "\u043F\u043E\u043A\u0430 \u0441\u0445\u0435\u043C\u0430 \u043E\u0442\u043A\u0440\u044B\u0442\u0430. " +
                "\u0423\u0447\u0435\u0431\u043D\u044B\u0435 \u0440\u0438\u0441\u0443\u043D\u043A\u0438 \u2014 " +
                "\u0441\u043E\u0431\u0441\u0442\u0432\u0435\u043D\u043D\u044B\u0435 \u043F\u0440\u0438\u043C\u0435\u0440\u044B; " +
                "\u0434\u0435\u043B\u0430\u0439\u0442\u0435 \u043A\u043E\u043F\u0438\u0438 " +
                "\u043F\u0435\u0440\u0435\u0434 \u044D\u043A\u0441\u043F\u0435\u0440\u0438\u043C\u0435\u043D\u0442\u0430\u043C\u0438."
        )
        Space()

        Info(
            "\u0421\u0432\u043E\u0438\u0445 \u0441\u0445\u0435\u043C \u0434\u043E 40, \u0440\u0430\u0437\u043C\u0435\u0440 8\u2013256, " +
                "\u0446\u0432\u0435\u0442\u043E\u0432 \u0434\u043E 48, \u043B\u0438\u0447\u043D\u044B\u0445 " +
                "\u043F\u0430\u043B\u0438\u0442\u0440 \u0434\u043E 12. \u0424\u043E\u0442\u043E \u0434\u043E 16 \u041C\u0438\u0411 " +
                "/ 100 \u043C\u0435\u0433\u0430\u043F\u0438\u043A\u0441\u0435\u043B\u0435\u0439. " +
                "\u0424\u0430\u0439\u043B \u043A\u043D\u0438\u0433\u0438 \u0434\u043E 6 \u041C\u0438\u0411. " +
                "\u041A\u043E\u043F\u0438\u044F \u0431\u0435\u0437 \u043F\u0430\u0440\u043E\u043B\u044F; " +
                "\u0438\u0441\u0445\u043E\u0434\u043D\u044B\u0435 \u0444\u043E\u0442\u043E \u043D\u0435 \u0445\u0440\u0430\u043D\u044F\u0442\u0441\u044F."
        )
        Space()

        Text(
            "\u0426\u0432\u0435\u0442 \u043D\u0430 \u044D\u043A\u0440\u0430\u043D\u0435 " +
                "\u043F\u0440\u0438\u0431\u043B\u0438\u0437\u0438\u0442\u0435\u043B\u044C\u043D\u044B\u0439. " +
                "\u0424\u0438\u0440\u043C\u0435\u043D\u043D\u044B\u0445 \u043A\u0430\u0442\u0430\u043B\u043E\u0433\u043E\u0432 " +
                "\u043D\u0438\u0442\u043E\u043A, \u0438\u043C\u043F\u043E\u0440\u0442\u0430 " +
                "XSD/SAGA \u0438 \u0440\u0430\u0441\u043F\u043E\u0437\u043D\u0430\u0432\u0430\u043D\u0438\u044F " +
                "PDF \u043D\u0435\u0442. \u041A\u0430\u0443\u043D\u0442 \u0437\u0430\u0434\u0430\u0451\u0442 \u0447\u0438\u0441\u043B\u043E " +
                "\u043A\u0440\u0435\u0441\u0442\u0438\u043A\u043E\u0432 \u043D\u0430 \u0434\u044E\u0439\u043C; \u043F\u0440\u0438\u043F\u0443\u0441\u043A\u0438 " +
                "\u0438 \u0440\u0430\u0441\u0445\u043E\u0434 \u043D\u0438\u0442\u043E\u043A " +
                "\u043D\u0435 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u044B\u0432\u0430\u044E\u0442\u0441\u044F. " +
                "\u0420\u0438\u0441\u0443\u043D\u043E\u043A \u0441\u043E\u0441\u0442\u043E\u0438\u0442 " +
                "\u0438\u0437 \u043F\u043E\u043B\u043D\u044B\u0445 \u043A\u0440\u0435\u0441\u0442\u043E\u0432, " +
                "\u0431\u0435\u0437 \u0431\u044D\u043A\u0441\u0442\u0438\u0447\u0430 \u0438 \u0434\u043E\u043B\u0435\u0439."
        )
        Space()
        Text("\u041F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430: support@mail.example", style = MaterialTheme.typography.bodySmall)
        // Toggles the license block. Its text is read only while the block is open.
        TextButton(onClick = { licenseOpen = !licenseOpen }) {
            Text(if (licenseOpen) "\u0421\u043A\u0440\u044B\u0442\u044C \u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438" else "\u041E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438 \u0438 \u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438")
        }
        if (licenseOpen) {
            // The bundled license text is read once and kept across recompositions.
            val license = remember {
                // remember sits inside the open branch, so hiding the block drops the text and the
                // next opening reads the raw resource again. use closes the reader even if reading
                // throws.
                model.getApplication<Application>().resources.openRawResource(R.raw.apache_license).bufferedReader().use { it.readText() }
            }
            Text(
                "\u0412\u044B\u0448\u0438\u0432\u043A\u0430 \u0440\u044F\u0434\u043E\u043C 1.0.0. " +
                    "\u0418\u0441\u0445\u043E\u0434\u043D\u044B\u0435 \u0443\u0447\u0435\u0431\u043D\u044B\u0435 " +
                    "\u0440\u0438\u0441\u0443\u043D\u043A\u0438 \u2014 \u0441\u043E\u0431\u0441\u0442\u0432\u0435\u043D\u043D\u044B\u0435. " +
                    "AndroidX, Jetpack Compose \u0438 " +
                    "kotlinx.coroutines \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u044E\u0442\u0441\u044F " +
                    "\u043F\u043E Apache License 2.0.\n\n$license",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Small state readers and setters used by the screens.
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
 * Like the private setters it only assigns, but it takes a non-null chart and, being public, can
 * be called from other files.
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

private fun setEditorSelection(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) {
    state.value = value
}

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
 * The zoom writer that both adjustZoom and the Fit button go through.
 */
private fun setChartCanvasZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setChartCanvasStatus(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Returns the lambda currently held in the state, read at call time.
 */
private fun chartCanvasCallbackTwoInts(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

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

private fun setChartColorsIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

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

public fun setPalettesScreenPaletteOne(state: MutableState<ThreadPalette?>, value: ThreadPalette) {
    state.value = value
}

public fun setPalettesScreenPaletteTwo(state: MutableState<ThreadPalette?>, value: ThreadPalette) {
    state.value = value
}

private fun setPalettesScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

public fun setFilesScreenOutput(state: MutableState<Output?>, value: Output) {
    state.value = value
}

/**
 * Chart library with search, a create dialog, photo import and delete confirmation. Each row gets
 * the delete state so its menu can ask before removing a chart.
 */
@Composable
private fun LibraryScreen(model: StitchViewModel, toolbarAction: () -> Unit) {
    // The query survives configuration changes. Charts are filtered on every composition by title
    // or note, ignoring case. An empty query keeps all charts, since every string contains it.
    val search = rememberSaveable { mutableStateOf("") }
    val createOpen = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<Chart?>(null) }
    val charts = model.book.charts.filter {
        it.title.contains(search.value, true) || it.note.contains(search.value, true)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header counts all charts against the 40-chart limit, not just the filtered ones.
        item { Text("Мои схемы", style = MaterialTheme.typography.headlineSmall); Text("${model.book.charts.size}/40 · свой рисунок, фото и отметки", style = MaterialTheme.typography.bodySmall) }
        item { libraryToolbar(model, toolbarAction, createOpen) }
        item { Field("Найти схему", search.value, { search.value = it }) }
        // The hint shows both when the book is empty and when the search matches nothing.
        if (charts.isEmpty()) item { emptyLibraryHint() }
        // Keys must be unique chart ids: Compose rejects duplicate keys.
        items(charts.size, key = { charts[it].id }) { index -> LibraryItemContent(charts, model, deleteTarget)(this, index) }
        item { Spacer(Modifier.height(24.dp)) }
    }
    if (createOpen.value) CreateDialog(model) { createOpen.value = false }
    // The card's delete entry only stores the chart. Deletion happens by id after Yes.
    deleteTarget.value?.let { chart ->
        Confirm("Удалить схему?", chart.title + "\nУдалится схема с отметками. Сначала сохраните копию книги, если она нужна.", { deleteTarget.value = null }) { model.delete(chart.id) }
    }
}

// «Новая схема» opens the create dialog; «Из фото» runs the toolbar action. Both are off while busy.
@Composable
private fun libraryToolbar(model: StitchViewModel, toolbarAction: () -> Unit, createOpen: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ createOpen.value = true }, Modifier.weight(1f), enabled = !model.busy) { Text("Новая схема") }
        // This is the photo picker callback that StitchApp received as photo.
        OutlinedButton(toolbarAction, Modifier.weight(1f), enabled = !model.busy) { Text("Из фото") }
    }
}

@Composable
private fun emptyLibraryHint() = Info("Здесь пока нет подходящих схем. Создайте чистую сетку или выберите собственное изображение.")

// A library card's body: thumbnail, title, size and progress, and the menu with copy and delete.
@Composable
internal fun LibraryCardContent(chart: Chart, menu: MutableState<Boolean>, model: StitchViewModel, deleting: MutableState<Chart?>) {
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        SmallChart(chart, Modifier.size(72.dp))
        Column(Modifier.weight(1f)) {
            Text(chart.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${chart.width} × ${chart.height} · ${(chart.progress() * 100).roundToInt()}% вышито", style = MaterialTheme.typography.bodySmall)
        }
        Box {
            IconButton(onClick = { menu.value = true }, enabled = !model.busy) { Icon(Icons.Default.MoreVert, "Действия схемы ${chart.title}") }
            DropdownMenu(menu.value, { menu.value = false }) {
                // The copy is requested at once, with no dialog.
                DropdownMenuItem(text = { Text("Независимая копия") }, onClick = { menu.value = false; model.duplicate(chart.id) })
                DropdownMenuItem(text = { Text("Удалить") }, onClick = { menu.value = false; deleting.value = chart })
            }
        }
    }
}

/**
 * Static thumbnail used on library cards and in the photo preview. It always draws in colour style
 * with the grid, scaled to fit and centred.
 */
@Composable
private fun SmallChart(
    chart: Chart,
    modifier: Modifier,
) {
    // Example: a 144×144 px canvas and a 48×32 chart give factor min(3, 4.5) = 3, so the grid is
    // 144×96 and starts (144 − 96) / 2 = 24 px down.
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
        // Thumbnails draw the grid in color style.
        StitchRender.render(
            canvas = drawContext.canvas.nativeCanvas,
            chart = chart,
            left = (size.width - chart.width * factor) / 2,
            top = (size.height - chart.height * factor) / 2,
            cell = factor,
            style = ChartStyle.COLOR,
            grid = true,
        )
    }
}

/**
 * Dialog for a blank grid. Its fields are plain text, are parsed on confirm and are passed to
 * model.create together with a palette id.
 */
@Composable
private fun CreateDialog(
    model: StitchViewModel,
    onDismiss: () -> Unit,
) {
    var title by remember { mutableStateOf("Моя схема") }
    var width by remember { mutableStateOf("32") }
    var height by remember { mutableStateOf("32") }
    // Starts with the first personal palette, or an empty id when there is none.
    var paletteId by remember {
        mutableStateOf(model.book.palettes.firstOrNull()?.id ?: "")
    }
    // Confirm needs a non-blank title of at most 80 characters and both sides in 8..MAX_SIDE.
    // Unparsable sizes become 0 and disable it. The dialog does not close itself on confirm.
    FormDialog(
        title = "Чистая сетка",
        onDismiss = onDismiss,
        onConfirm = {
            model.create(
                title = title,
                w = width.toIntOrNull() ?: 0,
                h = height.toIntOrNull() ?: 0,
                paletteId = paletteId,
            )
        },
        enabled = !model.busy && title.isNotBlank() && title.length <= 80 &&
            (width.toIntOrNull() ?: 0) in 8..MAX_SIDE &&
            (height.toIntOrNull() ?: 0) in 8..MAX_SIDE,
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
        // With no personal palettes the chooser still shows, with no entries and the label
        // Базовая.
        Choice(
            paletteId, model.book.palettes.map { it.id },
            { id -> model.book.palettes.firstOrNull { it.id == id }?.title ?: "Базовая" },
            { paletteId = it })
    }
}

/**
 * Pixel size of one cell: the chart fitted into the viewport less 24 px, at least 0.2, times zoom.
 * Before the first measure it returns 1. For example, a 624×424 canvas and a 50×40 chart fit at
 * min(12, 10) = 10 px, and zoom 2 makes 20.
 */
private fun cellSize(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState): Float {
    if (viewportSizeState.value.width == 0 || viewportSizeState.value.height == 0) return 1f
    val fitted = minOf((viewportSizeState.value.width - 24f) / chart.width, (viewportSizeState.value.height - 24f) / chart.height).coerceAtLeast(0.2f)
    return fitted * zoomState.floatValue
}

/**
 * Top-left corner of the chart in canvas pixels, centred for the current cell size and then
 * shifted by pan. For example, 624 px wide with 50 cells of 20 px gives (624 − 1000) / 2 = −188,
 * so at zero pan the chart overhangs each side by 188 px.
 */
private fun origin(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>): Offset {
    val size = cellSize(chart, viewportSizeState, zoomState)
    return Offset((viewportSizeState.value.width - chart.width * size) / 2, (viewportSizeState.value.height - chart.height * size) / 2) + panState.value
}

/**
 * Reverses origin and cellSize: a touch point becomes a 0-based column and row, or null outside
 * the chart. floor matters here, because toInt alone would turn −0.4 into 0 and accept touches
 * just left of or above the chart.
 */
private fun target(chart: Chart, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>, offset: Offset): Pair<Int, Int>? {
    val org = origin(chart, viewportSizeState, zoomState, panState)
    val size = cellSize(chart, viewportSizeState, zoomState)
    val x = floor((offset.x - org.x) / size).toInt()
    val y = floor((offset.y - org.y) / size).toInt()
    return if (x !in 0 until chart.width || y !in 0 until chart.height) null else x to y
}

/**
 * Changes zoom around a focal point, by default the view centre, and adds any pan from a gesture.
 * It then limits the pan so the chart can't leave the view by more than a small margin. The order
 * of the writes below matters.
 */
private fun adjustZoom(chart: Chart, viewportSizeState: MutableState<IntSize>, panState: MutableState<Offset>, zoomState: MutableFloatState, requestedZoom: Float, focalPoint: Offset = Offset(viewportSizeState.value.width / 2f, viewportSizeState.value.height / 2f), gesturePan: Offset = Offset.Zero) {
    // Example: a 400×400 view, focus at (300, 200), pan 0, zoom 1 → 2. fromCenter is (100, 0), and
    // the pan becomes (100, 0) + (−100, 0) × 2 = (−100, 0), which keeps the content under the
    // finger in place.
    val newZoom = requestedZoom.coerceIn(1f, 20f)
    // Scale the pan around the focal point so the point under it stays in place.
    val fromCenter = focalPoint - Offset(viewportSizeState.value.width / 2f, viewportSizeState.value.height / 2f)
    // Must run before setChartCanvasZoom, since the ratio needs the old zoom.
    panState.value = fromCenter + (panState.value - fromCenter) * (newZoom / zoomState.floatValue) + gesturePan
    setChartCanvasZoom(zoomState, newZoom)
    // Recomputed only after setChartCanvasZoom, so the pan limits use the new zoom.
    val newCellSize = cellSize(chart, viewportSizeState, zoomState)
    // Keep the chart from being panned further than a small margin past its edges.
    val maxPanX = maxOf(0f, (chart.width * newCellSize - viewportSizeState.value.width) / 2f) + 20f
    // Example: 50 cells of 20 px in a 400 px view give (1000 − 400) / 2 + 20 = 320, so the pan
    // stays within ±320. A chart smaller than the view can move only 20 px each way.
    val maxPanY = maxOf(0f, (chart.height * newCellSize - viewportSizeState.value.height) / 2f) + 20f
    panState.value = Offset(panState.value.x.coerceIn(-maxPanX, maxPanX), panState.value.y.coerceIn(-maxPanY, maxPanY))
}

/**
 * Draws the visible part of the chart with StitchRender, then outlines the pending first cell of a
 * two-tap shape. It uses the same cellSize and origin as target, so drawn cells line up with
 * touches.
 */
private fun DrawScope.drawChartLayer(chart: Chart, highlight: Pair<Int, Int>?, viewportSizeState: MutableState<IntSize>, zoomState: MutableFloatState, panState: MutableState<Offset>, style: ChartStyle, marks: Boolean, focus: Int) {
    val size = cellSize(chart, viewportSizeState, zoomState)
    val origin = origin(chart, viewportSizeState, zoomState, panState)
    // Only the cells inside the visible area are rendered.
    val startX = floor(-origin.x / size).toInt().coerceIn(0, chart.width)
    val startY = floor(-origin.y / size).toInt().coerceIn(0, chart.height)
    // Example: cell 10 px, origin.x −45, canvas 400 wide. startX = floor(4.5) = 4 and endX =
    // ceil(445 / 10) = 45, so columns 4 to 44 are drawn. Clamping keeps both ends inside the chart
    // and the end at least the start.
    val endX = ceil((this.size.width - origin.x) / size).toInt().coerceIn(startX, chart.width)
    val endY = ceil((this.size.height - origin.y) / size).toInt().coerceIn(startY, chart.height)
    // The render position is moved to the first visible cell, so only that range is drawn while
    // every cell keeps its place on screen.
    StitchRender.render(drawContext.canvas.nativeCanvas, chart, origin.x + startX * size, origin.y + startY * size, size, startX, startY, endX, endY, style, marks, focus)
    // The outline is at least 2 px thick, or 12% of a cell when that is larger: 7.68 px for 64 px
    // cells.
    highlight?.let { (x, y) -> drawRect(Color(0xFF087C5F), Offset(origin.x + x * size, origin.y + y * size), Size(size, size), style = Stroke(max(2f, size * 0.12f))) }
}
