/*
 * Sends the output file's bytes to a content URI opened through the application's content resolver
 * and reports how many bytes it wrote.
 */
package store.tastyplay.stitchdesk

import android.app.Application
import android.net.Uri
import java.io.FileInputStream

internal class SaveDocumentCoroutine(private val model: StitchViewModel, private val uri: Uri, private val output: Output) {
    // Copies the rendered output file into the document chosen by the user.
    suspend operator fun invoke(): Long {
        // A null stream from the resolver becomes an IllegalStateException through error.
        val stream = model.getApplication<Application>().contentResolver.openOutputStream(uri, "w")
            ?: error("Не удалось открыть выбранную папку")
        // Returns the byte count from copyTo; the nested use calls close the input first, then the
        // output, even if copying throws.
        return stream.use { out ->
            FileInputStream(output.file).use { input ->
                input.copyTo(out)
            }
        }
    }
}
