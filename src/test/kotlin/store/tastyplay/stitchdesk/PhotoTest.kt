/*
 * Drives the photo-to-chart flow through the Compose UI and checks the view model alongside the
 * screen. The save button is enabled only while a built preview matches the current fields. It
 * starts disabled, is enabled after a build, is disabled again when the width changes and is
 * enabled after the rebuild. Saving adds the chart and opens it. A second pass fails the build on
 * a blank title and is cancelled, and the chart count must stay at four.
 */
package store.tastyplay.stitchdesk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

/** J10: a picked photo becomes a preview chart in «Схема из фото»; save adds and opens it, cancel drops it. */
class PhotoTest : AppTest() {
    private fun pickPhoto() {
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        // White fills the bitmap, then red fills the clip 0..30 × 0..40. The second clipRect
        // intersects the first, so blue covers only 0..30 × 20..40. The result is red at the upper
        // left, blue at the lower left and white on the right half.
        Canvas(bitmap).apply { drawColor(Color.WHITE); clipRect(0, 0, 30, 40); drawColor(Color.RED); clipRect(0, 20, 60, 40); drawColor(Color.BLUE) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        click("Из фото"); answer(file("photo.png", png))
        assertTrue(shows("Схема из фото") && shows("Собрать предварительную схему"))
    }
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun build() { rule.onNodeWithText("Собрать предварительную схему").performScrollTo().performClick(); settle() }
    private val save get() = rule.onNodeWithText("Сохранить")

    @Test fun photoBecomesChartOrIsCancelled() {
        settle(); pickPhoto()
        // The suggested 48 × 32 has the same 3:2 ratio as the 60 × 40 photo.
        field("Ширина").assert(hasText("48")); field("Высота").assert(hasText("32"))
        save.assertIsNotEnabled()
        build()
        val preview = model.photoPreview!!
        // The colour and stitch counts are read from the built preview itself, so the test does
        // not fix them.
        assertTrue(shows("48 × 32 · ${preview.colors.size} цветов · ${preview.stitchCount()} стежков"))
        save.assertIsEnabled()

        field("Ширина").performTextReplacement("30"); settle()
        assertTrue(shows("Параметры изменились: соберите новый предварительный вариант."))
        save.assertIsNotEnabled()
        build()
        assertTrue(shows("30 × 32 ·", substring = true))
        save.performClick(); settle()
        // Four charts means the three starters plus the saved one.
        assertEquals(4, model.book.charts.size)
        assertEquals("Схема из фото" to 30, model.selected!!.title to model.selected!!.width)
        assertFalse(shows("Собрать предварительную схему"))

        rule.onNodeWithContentDescription("Назад").performClick(); settle()
        pickPhoto()
        // A blank title makes the build show the title message and leaves no preview.
        field("Название").performTextReplacement(" "); build()
        assertTrue(shows("Название до 80 символов"))
        assertNull(model.photoPreview)
        // Cancel drops the picked photo and adds nothing to the book.
        click("Отмена")
        assertNull(model.photoSource)
        assertFalse(shows("Собрать предварительную схему"))
        assertEquals(4, model.book.charts.size)
    }
}
