/*
 * Reads palettes through StitchFiles.readPalette from CSV files in the cache dir, whose errors
 * arrive as IllegalArgumentException messages, and checks that StitchFiles keeps at most 60
 * exports by deleting the oldest.
 */
package store.tastyplay.stitchdesk

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The palette CSV rules and the exports folder's pruning. */
@RunWith(RobolectricTestRunner::class)
class CsvAndExportsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val files = StitchFiles(context)
    private fun csv(text: String) = Uri.fromFile(File(context.cacheDir, "p.csv").apply { writeText(text) })
    private fun error(text: String) = assertThrows(IllegalArgumentException::class.java) { files.readPalette(csv(text)) }.message

    @Test fun readPaletteChecksHeaderColumnsAndHex() {
        assertEquals("CSV: первый ряд name;hex;code", error("name;code;hex\nЛист;#397663;1\n"))
        assertEquals("Количество столбцов CSV различается", error("name;hex;code\nЛист;#397663\n"))
        assertEquals("Имя до 64 символов, цвет HEX из 6 знаков, код до 48 символов", error("name;hex;code\nЛист;#39766;1\n"))
        assertEquals("Незакрытые кавычки в CSV", error("name;hex;code\n\"Лист;#397663;1\n"))
        // Accepted despite a BOM, a different header case, an extra column, a quoted field with
        // doubled quotes and a semicolon, hex without #, CRLF endings and a blank last line.
        val read = files.readPalette(csv("\uFEFFName;HEX;Code;note\r\n\"Лист; \"\"тёмный\"\"\";397663;DMC 1;x\r\n\r\n"))
        assertEquals(listOf(Swatch("Лист; \"тёмный\"", 0x397663, "DMC 1")), read.colors)
    }

    @Test fun exportedPaletteReadsBack() {
        val palette = ThreadPalette(title = "Своя", colors = listOf(Swatch("=сумма; \"б\"", 0xC05A45, "-1"), Swatch("Небо", 0x669BAD)))
        val back = files.readPalette(Uri.fromFile(files.paletteCsv(palette).file))
        // Values starting with = or - come back with a leading apostrophe after export and import;
        // a swatch with no code stays without one.
        assertEquals(listOf(Swatch("'=сумма; \"б\"", 0xC05A45, "'-1"), Swatch("Небо", 0x669BAD)), back.colors)
    }

    @Test fun exportsArePrunedToSixtyOldestFirst() {
        val book = starters()
        // Distinct rising modification times fix the age order, so the 61st backup, written now,
        // is the newest.
        val made = (0 until 60).map { files.backup(book).file.apply { setLastModified(1_000_000L * (it + 1)) } }
        files.backup(book)
        val left = files.list().map { it.file }
        assertEquals(60, left.size)
        assertFalse(made[0].exists())
        // list puts the newest first, so dropping it leaves exactly the 59 survivors of the first
        // batch.
        assertEquals(made.drop(1).toSet(), left.toSet() - left.first())
    }
}
