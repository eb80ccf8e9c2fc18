/*
 * Seeds the exports folder with a PNG before start, then makes a book copy, imports it back, and
 * saves, shares, opens and deletes the copy through its file card, checking the intents and files
 * produced.
 */
package store.tastyplay.stitchdesk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J7: book copy and its import; a file's save, share, open and delete. */
class FilesTest : AppTest() {
    override fun beforeStart(context: Context) {
        // Written before the app starts, so the app lists it as an existing file older than the
        // copy made in the test.
        File(context.filesDir, "exports/stitch-20240101-120000-abcdef.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /** Presses [button] on the [index]-th file card (newest first). */
    private fun onFile(button: String, index: Int) { rule.onAllNodesWithText(button)[index].performClick(); settle() }

    @Test fun bookCopyImportAndFileActions() {
        settle(); click("Файлы")
        click("Копия всех схем и отметок")
        val book = model.outputs.first()
        assertTrue(book.file.name.endsWith(".stitchbook") && shows(book.file.name))

        click("Импортировать копию книги"); answer(file("copy.stitchbook", book.file.readBytes()))
        // The question shows before anything is added, so there are still the 3 starter charts; Да
        // then adds 3 more with the import suffix.
        assertTrue(shows("Добавить копию книги?") && model.book.charts.size == 3); click("Да")
        assertEquals(3, model.book.charts.count { it.title.endsWith(" · импорт") })
        assertTrue(model.book.charts.any { it.title == "Учебная · Сердце · импорт" })

        val target = file("saved.stitchbook", ByteArray(0))
        onFile("Сохранить", 0); answer(target)
        // Saving writes the copy's bytes into the file the picker answered with, which starts
        // empty.
        assertArrayEquals(book.file.readBytes(), File(target.path!!).readBytes())

        onFile("Поделиться", 0)
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose stream is a content uri from the app's
        // FileProvider authority, not a file path.
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "store.tastyplay.stitchdesk.files", stream.scheme to stream.authority)

        onFile("Открыть", 0)
        val view = shadowOf(rule.activity).nextStartedActivity
        // A book copy opens as application/json in an outside viewer, while the older PNG, card 1,
        // opens in the app's own preview.
        assertEquals(Intent.ACTION_VIEW to "application/json", view.action to view.type)
        assertEquals("store.tastyplay.stitchdesk.files", view.data!!.authority)

        onFile("Открыть", 1)
        assertTrue(shows("Предпросмотр") && shows("1 / 1"))
        rule.onNodeWithContentDescription("Весь созданный документ, страница 1").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick(); settle()

        onFile("Удалить", 0); click("Да")
        assertFalse(book.file.exists())
        // Only the seeded PNG is left.
        assertEquals(listOf("png"), model.outputs.map { it.file.extension })
        assertFalse(shows(book.file.name))
    }
}
