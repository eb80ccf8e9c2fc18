/*
 * Turns an output file into a preview bitmap plus its page count: a PDF renders the chosen page at
 * page size, and a PNG decodes downsampled and reports one page.
 */
package store.tastyplay.stitchdesk

internal suspend fun renderPreview(output: Output, index: Int): Pair<android.graphics.Bitmap, Int> = if (output.mime == "application/pdf") {
    android.os.ParcelFileDescriptor.open(output.file, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        android.graphics.pdf.PdfRenderer(descriptor).use { renderer ->
            require(index in 0 until renderer.pageCount)
            renderer.openPage(index).use { page ->
                val bitmap = android.graphics.Bitmap.createBitmap(page.width, page.height, android.graphics.Bitmap.Config.ARGB_8888)
                // A new bitmap starts out transparent, so filling it white gives the page a paper
                // background.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                Pair(bitmap, renderer.pageCount)
            }
        }
    }
} else {
    require(output.mime == "image/png")
    // This first pass reads only the image dimensions and decodes no pixels.
    val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(output.file.path, options)
    // Halve the decoded size until the longer side is at most 1800 px
    var sample = 1
    // For a 5000 px side, 5000 and then 2500 exceed 1800, but 1250 does not, so the sample is 4.
    while (maxOf(options.outWidth, options.outHeight) / sample > 1800) sample *= 2
    val bitmap = requireNotNull(android.graphics.BitmapFactory.decodeFile(output.file.path, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }))
    Pair(bitmap, 1)
}
