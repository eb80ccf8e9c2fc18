/*
 * Goes through the palettes tab: a CSV picked from a file shows as a preview palette, is saved
 * under a new name after the base palette, renamed, exported as CSV and deleted after a
 * confirmation, and a CSV with other headers is refused.
 */
package store.tastyplay.stitchdesk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J9: palette CSV import, rename, CSV export and delete; a CSV without the header is refused. */
class PalettesTest : AppTest() {
    /**
     * Index 1 is the second card with that button, the saved palette after the base one.
     */
    private fun onPalette(button: String) { rule.onAllNodesWithText(button)[1].performClick(); settle() }
    /**
     * onNode fails unless exactly one node takes text, so this works only while one field is on
     * screen.
     */
    private fun name(text: String) { rule.onNode(hasSetTextAction()).performTextReplacement(text); settle() }
    private val titles get() = model.book.palettes.map { it.title }

    @Test fun importRenameExportDeleteAndBadCsv() {
        settle(); click("Палитры")
        click("Импортировать палитру CSV")
        answer(file("threads.csv", "name;hex;code\r\nЛён;#EEDDCC;L1\r\n\"Мох; тёмный\";556b2f;M2\r\n".toByteArray()))
        assertTrue(shows("Палитра из CSV") && shows("2 цветов", substring = true))
        // Hex shows in upper case with #, even when the CSV gave it in lower case without.
        assertTrue(shows("Лён · #EEDDCC · L1") && shows("Мох; тёмный · #556B2F · M2"))
        name("Мои нитки"); click("Сохранить")
        assertEquals(listOf("Своя базовая палитра", "Мои нитки"), titles)
        assertEquals(listOf(0xEEDDCC, 0x556B2F), model.book.palettes[1].colors.map { it.rgb })

        onPalette("Переименовать"); name("Нитки мулине"); click("Сохранить")
        assertEquals("Нитки мулине", titles[1]); assertTrue(shows("Нитки мулине"))

        onPalette("CSV")
        val csv = model.outputs.first()
        assertTrue(shows(csv.file.name) && csv.file.name.endsWith(".csv"))
        // The export starts with a BOM, ends rows with CRLF and adds none after the last row, and
        // quotes names and codes but not hex.
        assertEquals("\uFEFFname;hex;code\r\n\"Лён\";#EEDDCC;\"L1\"\r\n\"Мох; тёмный\";#556B2F;\"M2\"", csv.file.readText())

        click("Палитры"); onPalette("Удалить")
        assertTrue(shows("Удалить личную палитру?") && titles.size == 2); click("Да")
        assertEquals(listOf("Своя базовая палитра"), titles)

        click("Импортировать палитру CSV"); answer(file("bad.csv", "title;color\r\nЛён;EEDDCC\r\n".toByteArray()))
        assertTrue(shows("CSV: первый ряд name;hex;code"))
        assertFalse(shows("Палитра из CSV"))
        assertEquals(listOf("Своя базовая палитра"), titles)
    }
}
