/*
 * Asks the billing service about the single PRO product; buy launches the purchase and then checks
 * ownership again.
 */
package store.tastyplay.stitchdesk

import androidx.activity.ComponentActivity
import store.tastyplay.stitchdesk.billing.BillingService

/**
 * The one-time PRO purchase. active asks the billing service on every call; nothing is kept in the
 * app.
 */
internal class ProPurchase(private val activity: ComponentActivity) {
    /**
     * buy calls this after launchPurchase, and its && skips the call when the launch returns
     * false.
     */
    fun active(): Boolean = BillingService.isPurchased(BillingService.PRO)

    /** Runs the purchase through the billing service and returns whether PRO is now active. */
    fun buy(): Boolean = BillingService.launchPurchase(activity, BillingService.PRO) && active()
}
