// Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument), whose native side the
// host (Robolectric) lacks. Each page gets a canvas on a bitmap of the page's size; writeTo writes
// the finished pages as a real PDF, one page image a page, through Apache PDFBox.
package store.tastyplay.stitchdesk.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null
    private var closed = false

    @Implementation fun __constructor__() {}

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { current = it }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * The platform writer also throws when the document is closed or the page is not the open,
     * unfinished one; this stub checks only that a page is open.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) {
        pages += page.info to checkNotNull(current) { "invalid page" }
        current = null
    }

    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation fun writeTo(out: OutputStream) {
        check(!closed && current == null)
        PDDocument().use { document ->
            for ((_, bitmap) in pages) {
                val w = bitmap.width; val h = bitmap.height
                val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                // Alpha is dropped here, so pixels that were never painted turn black, unlike the
                // platform writer's blank page.
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat())).also(document::addPage)
                PDPageContentStream(document, page).use { it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, w.toFloat(), h.toFloat()) }
            }
            document.save(out)
        }
    }

    @Implementation fun close() {
        closed = true
        pages.forEach { it.second.recycle() }; pages.clear()
    }
}
