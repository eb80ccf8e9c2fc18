// Stand-in for the platform's PDF reader (android.graphics.pdf.PdfRenderer and its Page), which
// fails on the host (Robolectric). It opens the file through Apache PDFBox, reports the page count
// and page size in points, and draws a page's image into the bitmap it is given.
package store.tastyplay.stitchdesk.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation fun getPageCount(): Int = document.numberOfPages

    /**
     * The platform renderer throws while an earlier page is still open; this stub keeps no such
     * state, and its Page.close does nothing.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation fun getIndex(): Int = index
    @Implementation fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()
    @Implementation fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the whole page scaled to the bitmap; the clip and matrix are not supported. */
    @Implementation fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode is ignored here, though the platform accepts only its display and print
        // modes.
        require(destClip == null && transform == null) { "Only whole-page rendering is supported" }
        val image = PDFRenderer(document).renderImage(index, destination.width / document.getPage(index).mediaBox.width)
        val w = minOf(image.width, destination.width); val h = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation fun close() {}
}
