package store.tastyplay.stitchdesk

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StitchApp(model: StitchViewModel, listState: androidx.compose.foundation.lazy.LazyListState) {
    // rememberSaveable keeps the settings screen and the pending confirm dialog open across
    // configuration changes.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var confirmOpenPattern by rememberSaveable { mutableStateOf(false) }

    // Системный жест/кнопка «назад»: сначала закрываем настройки или превью, иначе выходим.
    BackHandler {
        // The order is settings, then preview, then closing the app. The top-bar arrow below
        // follows the same order, so the gesture and the button always agree.
        if (showSettings) {
            showSettings = false
        } else if (model.previewOutput != null) {
            model.closePreview()
        } else {
            model.close()
        }
    }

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
                    IconButton(onClick = {
                        if (showSettings) {
                            showSettings = false
                        } else if (model.previewOutput != null) {
                            model.closePreview()
                        } else {
                            model.close()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    TextButton(onClick = { showSettings = true }) { Text("Настройки") }
                },
            )
        },
        snackbarHost = {
            val message = model.message
            if (message != null) {
                // This Snackbar is drawn directly and has no timeout. It stays until clearMessage
                // sets model.message to null.
                Snackbar(
                    action = {
                        TextButton(onClick = model::clearMessage) { Text("ОК") }
                    },
                ) { Text(message) }
            }
        },
        bottomBar = {
            // Нижняя панель вкладок скрыта в настройках и в превью.
            if (!showSettings && model.previewOutput == null) {
                NavigationBar {
                    // The list position is the tab value. It must match the icons below and the
                    // when (model.tab) branches. Tab clicks are ignored while model.busy.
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
        floatingActionButton = {
            val pickPattern = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                if (uri != null) model.openUri(uri)
            }
            // Системный диалог «Открыть» с фильтром по типам. Файл без расширения
            // (application/octet-stream) тоже попадёт в выбор.
            val patternMimes = arrayOf(
                "application/json",
                "application/xml",
                "text/xml",
                "application/zip",
                "application/octet-stream",
            )
            // «Открыть» запускается не сразу: сначала диалог подтверждения.
            if (confirmOpenPattern) {
                // The dialog appears only after the button has passed canOpenMore. Otherwise
                // MSG_TRIAL_OPEN is shown instead. Both buttons clear the flag first, so the
                // dialog does not reappear after the picker returns.
                AlertDialog(
                    onDismissRequest = { confirmOpenPattern = false },
                    title = { Text("Открыть схему") },
                    text = { Text("Выбирайте файл только от одной платформы (WinStitch, PDStitch, Stitchx и т.п.). Разные форматы в разные папки придётся разносить руками.") },
                    confirmButton = { TextButton({ confirmOpenPattern = false; pickPattern.launch(patternMimes) }) { Text("Выбрать файл") } },
                    dismissButton = { TextButton({ confirmOpenPattern = false }) { Text("Отмена") } },
                )
            }
            ExtendedFloatingActionButton(
                onClick = { if (model.canOpenMore) confirmOpenPattern = true else model.showMessage(MSG_TRIAL_OPEN) },
                icon = { Icon(Icons.Default.FolderOpen, contentDescription = "Открыть") },
                text = { Text("Открыть") },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .pointerInput(Unit) {
                    // колесо мыши/трекпад панорамирует превью
                    detectScrollWheel { event ->
                        val sx = event.deltaX * 48f
                        // One wheel step becomes 48 px of pan, so a deltaY of 1.5 gives 72 px.
                        // This scale is computed once from the first event and reused for each
                        // follow-up event in the loop below.
                        val sy = event.deltaY * 48f
                        // Keep applying the pan while follow-up events arrive. The loop ends when
                        // getNext() returns null, or when the number of pointer changes differs
                        // from the first event.
                        while (true) {
                            // The PDF preview takes priority. The layer view pans only when no PDF
                            // preview is open.
                            if (model.pdfPreviewOutput != null) {
                                val (pdf, zoom) = model.pdfPreviewState
                                pdf.scrollBy(sx, sy, zoom)
                            } else {
                                val (layers, yarns) = model.layersState
                                // Layer panning is bounded by the layer width in pixels. PDF
                                // panning uses the current zoom instead.
                                yarns.scrollBy(sx, sy, layers.widthPx)
                            }
                            val more = event.getNext() ?: break
                            if (more.changes.size != event.changes.size) break   // смена пальцев
                        }
                    }
                },
        ) {
            // Any tab value other than 0 or 1 falls through to the files screen.
            when (model.tab) {
                0 -> ModeScreen(
                    model,
                    loadDemo = {
                        when (model.loadExample()) {
                            DemoLoad.StartedDownload -> model.showMessage(MSG_DEMO_DOWNLOAD)
                            DemoLoad.AlreadyStored -> model.showMessage(MSG_DEMO_READY)
                            // Unavailable shows no message at all.
                            DemoLoad.Unavailable -> Unit
                        }
                    },
                )
                1 -> PaletteScreen(model)
                else -> StringModePro(
                    model = model,
                    listState = listState,
                    onPickLocal = { line -> model.value = line },
                    onConvert = model::convertValue,
                )
            }
        }
    }
}
