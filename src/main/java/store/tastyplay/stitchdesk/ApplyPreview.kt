/*
 * Renders one page of an output on the IO dispatcher and makes it the model's current preview.
 */
package store.tastyplay.stitchdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StitchViewModel.applyPreview(output: Output, index: Int) {
    require(output.file.exists()) { "Файл уже удалён" }
    val rendered = withContext(Dispatchers.IO) { renderPreview(output, index) }
    // This runs only after rendering succeeds, so a failed render leaves the previous preview in
    // place.
    previewBitmap?.recycle()
    previewBitmap = rendered.first
    previewOutput = output
    previewPage = index
    previewPages = rendered.second
}
