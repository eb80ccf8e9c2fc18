/*
 * Opens help, samples the window's background pixel before and after switching the theme, checks
 * the saved theme, and scrolls to the licence button to compare the raw licence with the shown
 * text.
 */
package store.tastyplay.stitchdesk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J11: help opens from the top bar; the dark theme is saved and applied; the licence text shows. */
class HelpTest : AppTest() {
    /** The background colour at the left edge, half way down the window. */
    private fun background(): Int {
        val view = rule.activity.window.decorView
        // The bitmap has the view's own size, so the pixel at x = 1, halfway down, is inside it
        // for any window size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(1, view.height / 2)
    }

    @Test fun themeAndLicence() {
        settle(); tap("Помощь и настройки")
        assertTrue(shows("\u041A\u0440\u0435\u0441\u0442\u0438\u043A \u0437\u0430 \u043A\u0440\u0435\u0441\u0442\u0438\u043A\u043E\u043C"))
        assertEquals(0xFFFFFCF7.toInt(), background())
        // Two clicks switch the theme; the result must reach both the model and the saved file.
        click("\u0422\u0451\u043F\u043B\u0430\u044F"); click("\u0422\u0451\u043C\u043D\u0430\u044F")
        assertEquals("dark", model.book.theme); assertEquals("dark", saved().theme)
        assertEquals(0xFF14100D.toInt(), background())

        rule.onNodeWithText("\u041E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438 \u0438 \u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438").performScrollTo().performClick(); settle()
        val licence = rule.activity.resources.openRawResource(R.raw.apache_license).bufferedReader().use { it.readText() }
        // The whole licence text must show as one text, not only its title.
        assertTrue(licence.contains("Apache License")); assertTrue(shows(licence, substring = true))
    }
}
