/*
 * Starts the app, prints every text on the first screen and saves that screen as a PNG, drawn into
 * a bitmap the size of the decor view.
 */
package store.tastyplay.stitchdesk

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import java.io.File

/**
 * README's start command: starts MainActivity under Robolectric, prints the texts of the first
 * screen and writes a screenshot of it to target/start.png. Not part of the test run.
 */
class StartApp : AppTest() {
    @Test fun start() {
        settle()
        texts().forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // there or opening the stream throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
