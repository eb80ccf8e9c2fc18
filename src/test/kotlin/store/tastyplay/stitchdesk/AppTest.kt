package store.tastyplay.stitchdesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts MainActivity under Robolectric, as a user starts the app, and drives it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    internal val model: StitchViewModel get() = ViewModelProvider(rule.activity)[StitchViewModel::class.java]

    /** Waits until the model has loaded and no action runs, then until the UI is idle. */
    fun settle() {
        rule.waitUntil(30_000) { !model.loading && !model.busy }
        rule.waitForIdle()
    }

    fun click(text: String, substring: Boolean = false) {
        rule.onAllNodesWithText(text, substring)[0].performClick(); settle()
    }

    fun shows(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Answers the activity's last started request for a result, as the system picker would. */
    fun answer(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    fun file(name: String, bytes: ByteArray): Uri = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }.let(Uri::fromFile)

    /** The texts on screen, in order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
