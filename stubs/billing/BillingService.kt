// Stand-in for the online billing service that sells and confirms the one-time PRO purchase. The
// real service can't be reached here, so this one never takes a payment: it answers unpaid, and
// only a test's own call to setPaidForTest may set it to paid.
package store.tastyplay.stitchdesk.billing

import android.app.Activity

object BillingService {
    const val PRO = "pro"
    private val paid = mutableSetOf<String>()

    /** Whether the purchase of [product] is confirmed. */
    @Synchronized fun isPurchased(product: String): Boolean = product in paid

    /** Starts the purchase of [product]; no payment can be made here, so it ends unpaid and returns false. */
    fun launchPurchase(activity: Activity, product: String): Boolean = isPurchased(product)

    /** For tests only. */
    @Synchronized fun setPaidForTest(product: String, value: Boolean) { if (value) paid += product else paid -= product }
}
