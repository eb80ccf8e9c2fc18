/*
 * Base for the app's UI tests: an order-0 rule clears static caches and calls beforeStart, then
 * the compose rule launches MainActivity. Helpers find nodes by shown text or content description,
 * act on them and then wait in settle, so each step sees the state the previous one left. The
 * model, the saved book and the started intents are read back beside what shows on screen.
 */
package store.tastyplay.stitchdesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click as touch
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Starts MainActivity under Robolectric, as a user starts the app, and drives it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // The host starts a new Application for each test in the same JVM, but AndroidX keeps the
    // first one in its shared view model factory: drop it so the app's view model gets this test's.
    @get:Rule(order = 0) val prepare = object : ExternalResource() {
        // Order 0 makes this run before the compose rule at order 1 launches the activity, so the
        // resets and beforeStart's files are in place when the app starts.
        override fun before() {
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            // FileProvider keeps the roots (under the first test's filesDir) of each authority in a static cache.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
            beforeStart(ApplicationProvider.getApplicationContext())
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Runs before MainActivity starts: a test can lay down files the app finds at its start. */
    open fun beforeStart(context: Context) {}

    /**
     * A new provider over the same activity's store returns the instance already stored there for
     * this class, not a fresh one.
     */
    internal val model: StitchViewModel get() = ViewModelProvider(rule.activity)[StitchViewModel::class.java]

    /** Waits until the model has loaded and no action runs, then until the UI is idle. */
    fun settle() {
        // Fails after 30 seconds if loading or an action never ends; the UI wait comes after, so
        // the state the finished action set is drawn before the next step.
        rule.waitUntil(30_000) { !model.loading && !model.busy }
        rule.waitForIdle()
    }

    fun click(text: String, substring: Boolean = false) {
        // Takes the first match among all nodes, so a text shown twice clicks the earlier one in
        // the tree.
        rule.onAllNodesWithText(text, substring)[0].performClick(); settle()
    }

    /** Clicks the first node with this content description (icons, menus). */
    fun tap(description: String) {
        rule.onAllNodesWithContentDescription(description)[0].performClick(); settle()
    }

    /** Replaces the text of the field with this label. */
    fun type(label: String, value: String) {
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(value) }; settle()
    }

    /** Taps cell (x, y) of the open chart on its canvas, drawn centred at the fitted zoom. */
    fun tapCell(x: Int, y: Int) {
        val c = model.selected!!
        rule.onNode(hasContentDescription("Сетка", substring = true)).performTouchInput {
            // s is one cell's side at the fitted zoom, each side less 24 px divided by the chart's
            // cells: a 1000 × 800 canvas and a 28 × 28 chart give s = min(976/28, 776/28) ≈ 27.7.
            val s = minOf((width - 24f) / c.width, (height - 24f) / c.height)
            // Moves from the canvas centre to the centre of cell (x, y): x = 0 there gives 500 +
            // (0.5 − 14) × 27.7 ≈ 126. This must match how the canvas is drawn, or taps land on
            // other cells; touch is the test library's click, named apart from this class's click.
            touch(Offset(width / 2f + (x + .5f - c.width / 2f) * s, height / 2f + (y + .5f - c.height / 2f) * s))
        }
        rule.waitForIdle(); settle()
    }

    /** Lets the snackbar's time run out, so it no longer covers the bottom of the screen. */
    fun messageGone() { rule.mainClock.advanceTimeBy(5_000); settle() }

    /** The book as saved in files/stitch-book.json. */
    fun saved(): StitchBook = StitchCodec.decode(File(rule.activity.filesDir, "stitch-book.json").readBytes())

    fun shows(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Answers the activity's last started request for a result, as the system picker would. */
    fun answer(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        // Replies RESULT_OK with the uri as the result's data to the request that shadowOf hands
        // back, as a picker would.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /**
     * Writes the bytes under the cache dir and returns a file uri the app can read as a picked
     * document.
     */
    fun file(name: String, bytes: ByteArray): Uri = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }.let(Uri::fromFile)

    /** The texts on screen, in order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each text on its own node; the walk visits a node before its
        // children, so a parent's texts come first.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
