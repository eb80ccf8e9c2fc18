/*
 * Opens the in-app preview of a freshly made print PDF, pages through it and tries to save it,
 * first without PRO and then with it. The page controls are found as clickable siblings of the «n
 * / 4» line. Each page shown must also carry a matching content description. Going back closes the
 * preview and clears model.previewOutput.
 */
package store.tastyplay.stitchdesk

import android.content.Intent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import store.tastyplay.stitchdesk.billing.BillingService

/** J8: the in-app preview pages a PDF, saves it through the PRO-guarded save path and closes on back. */
class PreviewTest : AppTest() {
    /**
     * BillingService keeps its paid set in a single object, so PRO set here would carry into later
     * tests unless it is cleared.
     */
    @After fun unpaid() = BillingService.setPaidForTest(BillingService.PRO, false)

    /** Presses the page control [index] (0 previous, 1 next) beside the «n / 4» line. */
    private fun page(index: Int) {
        rule.onNodeWithText(" / 4", substring = true).onSiblings().filter(hasClickAction())[index].performClick(); settle()
    }

    private fun showsPage(n: Int) {
        assertTrue(shows("$n / 4"))
        rule.onNodeWithContentDescription("Весь созданный документ, страница $n").assertExists()
    }

    @Test fun pdfPreviewPagesSavesAndCloses() {
        settle()
        click("Учебная · Дом и сад"); click("Печать"); click("Создать PDF для печати")
        click("Открыть")
        assertTrue(shows("Предпросмотр")); showsPage(1)
        // Two nexts go from page 1 to page 3, and one previous goes back to page 2.
        page(1); page(1); showsPage(3)
        page(0); showsPage(2)

        click("Сохранить PDF")
        assertEquals("Печатные документы — функция PRO", ShadowToast.getTextOfLatestToast())
        // Without PRO the toast appears and no create-document request is started.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        BillingService.setPaidForTest(BillingService.PRO, true)
        click("Сохранить PDF")
        val create = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "application/pdf", create.action to create.type)
        // The suggested file name is the previewed file's own name.
        assertEquals(model.previewOutput!!.file.name, create.getStringExtra(Intent.EXTRA_TITLE))

        rule.onNodeWithContentDescription("Назад").performClick(); settle()
        assertNull(model.previewOutput)
        assertTrue(shows("Копии и документы"))
    }
}
