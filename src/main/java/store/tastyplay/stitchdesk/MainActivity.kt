/*
 * Hosts the Compose UI and connects its six callbacks to system activities: saving, sharing and
 * opening a generated Output, and picking a photo, an import file or a palette file. The view
 * model holds the output that is waiting for a save location. On recreation, that output's file
 * name comes back from the saved state and is passed to restorePendingOutput. PDF and CSV outputs
 * pass the PRO check before any of the three file actions runs.
 */
package store.tastyplay.stitchdesk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Created on first access, which happens in onCreate. ViewModelProvider returns the same
     * instance across configuration changes.
     */
    private val model: StitchViewModel by lazy { ViewModelProvider(this)[StitchViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers a purchase controller for this activity; install skips an activity that is
        // already registered, and onDestroy removes it.
        ProUi.install(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Null on a fresh start; otherwise it is the name that onSaveInstanceState stored.
        model.restorePendingOutput(savedInstanceState?.getString("pendingOutputName"))
        setContent {
            ProShell {
                val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
                    val output = model.pendingOutput
                    // Writes only when the user picked a location and an output is still pending.
                    // A cancel or a missing URI clears the pending output instead.
                    if (res.resultCode == RESULT_OK && output != null && res.data?.data != null) model.saveDocument(output, res.data!!.data!!)
                    else model.pendingOutput = null
                }
                // Each picker forwards only a non-null URI, so cancelling does nothing.
                val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) model.photo(uri) }
                val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) model.readImport(uri) }
                val paletteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) model.readPalette(uri) }
                // The six lambdas are passed in this order: save, send, open, then the photo,
                // import and palette pickers.
                StitchApp(model,
                    { output ->
                        val save: () -> Unit = {
                            model.pendingOutput = output
                            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = output.mime; putExtra(Intent.EXTRA_TITLE, output.file.name) }
                            saveLauncher.launch(intent)
                        }
                        // pendingOutput is set before launching so that the save result knows
                        // which file to write. For PDF and CSV, this step runs only if the PRO
                        // check passes.
                        if (output.mime in setOf("application/pdf", "text/csv")) ProUi.guard(this, "Печатные документы", save) else save()
                    },
                    { output ->
                        val send: () -> Unit = { try { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(output.mime).putExtra(Intent.EXTRA_STREAM, fileUri(output)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Передать файл")) } catch (e: Exception) { model.report("Не удалось открыть системное меню передачи") } }
                        if (output.mime in setOf("application/pdf", "text/csv")) ProUi.guard(this, "Печатные документы", send) else send()
                    },
                    { output ->
                        val open: () -> Unit = { try { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(fileUri(output), output.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (e: Exception) { model.report("Нет программы для открытия этого формата. Сохраните файл или передайте его через системное меню.") } }
                        // Any exception from startActivity, such as no app handling the MIME type,
                        // becomes a message suggesting save or share.
                        if (output.mime in setOf("application/pdf", "text/csv")) ProUi.guard(this, "Печатные документы", open) else open()
                    },
                    { photoLauncher.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                    { importLauncher.launch(arrayOf("application/json", "application/octet-stream", "*/*")) },
                    { paletteLauncher.launch(arrayOf("text/csv", "text/plain", "application/octet-stream", "*/*")) })
            }
        }
    }
    /**
     * The authority is the package name plus ".files", and it must match the FileProvider's
     * declared authority.
     */
    private fun fileUri(output: Output): Uri = FileProvider.getUriForFile(this, "$packageName.files", output.file)
    /**
     * Only the file name is stored; onCreate passes it back to the model.
     */
    override fun onSaveInstanceState(outState: Bundle) { model.pendingOutput?.let { outState.putString("pendingOutputName", it.file.name) }; super.onSaveInstanceState(outState) }
    // The controller installed in onCreate is kept until the activity goes.
    override fun onDestroy() { ProUi.release(this); super.onDestroy() }
}
