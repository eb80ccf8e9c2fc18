/*
 * Makes three exports from the print tab of a starter chart and checks each file: the PDF's page
 * count through PDFBox, the PNG's pixels and the CSV's rows. export takes model.outputs.first() as
 * the file just made and requires it to sit in filesDir/exports and to appear on screen. The PNG
 * is exported with and without marks, and the two images must differ.
 */
package store.tastyplay.stitchdesk

import android.graphics.BitmapFactory
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J6: the print tab writes a PDF, a PNG and a CSV into the exports; the marks flag reaches the export. */
class PrintTest : AppTest() {
    /** Runs one export from the print tab and returns the new file, which the Files tab shows. */
    private fun export(button: String): File {
        click("Схемы"); click(button)
        val file = model.outputs.first().file
        assertEquals(File(rule.activity.filesDir, "exports"), file.parentFile)
        assertTrue(shows(file.name))
        return file
    }

    @Test fun printTabWritesPdfPngAndCsv() {
        settle()
        click("Учебная · Дом и сад")
        click("Вышиваю"); click("Отметить цвет"); click("Да") // marks the 22 stitches of «Лист»
        click("Печать")
        Loader.loadPDF(export("Создать PDF для печати")).use { assertEquals(4, it.numberOfPages) }
        val marked = BitmapFactory.decodeFile(export("Создать PNG с легендой").path)
        // The CSV begins with a byte order mark, separates rows with CRLF and splits fields with
        // semicolons.
        val csv = export("Нитки и стежки CSV").readText().removePrefix("\uFEFF").split("\r\n")
        assertEquals("name;hex;code;symbol;stitches;marked", csv[0])
        assertEquals(13, csv.size)
        // The last two fields of the «Лист» row are its stitches and its marked stitches, both 22
        // after the whole colour was marked.
        assertTrue(csv[1], csv[1].startsWith("\"Лист\";#397663;") && csv[1].endsWith(";22;22"))
        click("Схемы"); rule.onNode(isToggleable()).performClick(); settle()
        assertFalse(model.showMarks)
        val plain = BitmapFactory.decodeFile(export("Создать PNG с легендой").path)
        assertEquals(marked.width to marked.height, plain.width to plain.height)
        assertFalse(marked.sameAs(plain))
    }
}
