/*
 * Seeds the exports folder with a PDF, a CSV and a book copy before the app starts, then presses
 * each file's buttons on the Files tab. Without PRO, save, share and open of the PDF and CSV only
 * show the PRO toast and the offer dialog. Buying through the offer ends unpaid, and cancelling
 * closes the dialog. The book copy is saved without any PRO check. Once PRO is set, the PDF save
 * and the CSV open start their intents with no toast.
 */
package store.tastyplay.stitchdesk

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import store.tastyplay.stitchdesk.billing.BillingService
import java.io.File

/** J12: PDF and CSV save, share and open wait behind the PRO offer, whose purchase ends unpaid; a purchase lets them run. */
class ProTest : AppTest() {
    // Newest first on the Files tab: 0 the PDF, 1 the CSV, 2 the book copy.
    override fun beforeStart(context: Context) = listOf("pdf", "csv", "stitchbook").forEachIndexed { i, ext ->
        File(context.filesDir, "exports/stitch-20240101-12000$i-abcdef.$ext").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(1_700_000_000_000L - i * 1000L) }
    }

    @After fun unpaid() = BillingService.setPaidForTest(BillingService.PRO, false)

    /**
     * index counts among every node with that button text, in the order the tab lists the files.
     */
    private fun onFile(button: String, index: Int) { rule.onAllNodesWithText(button)[index].performClick(); settle() }

    /** Presses a file's button without PRO: the toast and the offer come, nothing is started. */
    private fun refused(button: String, index: Int): AlertDialog {
        // Toasts are reset first so that the latest toast belongs to this press.
        ShadowToast.reset()
        onFile(button, index)
        assertEquals("Печатные документы — функция PRO", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rule.activity).nextStartedActivity); assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        return ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing && it.getButton(AlertDialog.BUTTON_POSITIVE).text == "Купить PRO") }
    }

    /**
     * AlertDialog handles its button presses through a message on the main looper, so the looper
     * is idled before the Compose UI is settled.
     */
    private fun press(dialog: AlertDialog, button: Int) { dialog.getButton(button).performClick(); ShadowLooper.idleMainLooper(); settle() }

    @Test fun printDocumentsNeedPro() {
        settle(); click("Файлы")
        press(refused("Сохранить", 0), AlertDialog.BUTTON_POSITIVE)
        // The billing here never takes a payment, so the offer ends with this toast and PRO stays
        // off.
        assertEquals("Покупка не подтверждена, PRO не активирован", ShadowToast.getTextOfLatestToast())
        assertFalse(BillingService.isPurchased(BillingService.PRO))
        refused("Поделиться", 1).also { press(it, AlertDialog.BUTTON_NEGATIVE); assertFalse(it.isShowing) }
        press(refused("Открыть", 1), AlertDialog.BUTTON_NEGATIVE)

        ShadowToast.reset()
        onFile("Сохранить", 2)
        // The book copy is saved as application/json with no toast, since the PRO check does not
        // cover it.
        assertEquals("application/json", shadowOf(rule.activity).nextStartedActivityForResult.intent.type)
        assertEquals(0, ShadowToast.shownToastCount())

        BillingService.setPaidForTest(BillingService.PRO, true)
        onFile("Сохранить", 0)
        val create = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "application/pdf", create.action to create.type)
        onFile("Открыть", 1)
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/csv", view.action to view.type)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
