/*
 * Starts with a book file cut off in the middle of its JSON, so the app shows its error panel
 * instead of loading a book.
 */
package store.tastyplay.stitchdesk

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J1: a damaged book shows the fatal panel; its raw file can be saved, and the files opened. */
class DamagedBookTest : AppTest() {
    private val damaged = "{\"format\":\"stitch-desk-book\",".toByteArray()

    override fun beforeStart(context: Context) = File(context.filesDir, "stitch-book.json").writeBytes(damaged)

    @Test fun damagedBookIsKeptAndCanBeSaved() {
        settle()
        assertTrue(shows("Не удалось открыть сохранённую книгу", substring = true))
        click("Сохранить исходный файл")
        // Saving the raw file switches to tab 2 and makes one output holding the bytes unchanged,
        // while the book file stays as it was.
        assertEquals(2, model.tab)
        val raw = model.outputs.single()
        assertTrue(raw.file.name.endsWith(".raw"))
        assertArrayEquals(damaged, raw.file.readBytes())
        assertArrayEquals(damaged, File(rule.activity.filesDir, "stitch-book.json").readBytes())
        // Sets the tab on the model directly to get back to the panel.
        model.tab = 0; settle()
        click("Открыть файлы")
        assertTrue(shows("Копии и документы"))
    }
}
