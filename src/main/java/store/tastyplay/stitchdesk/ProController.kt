/*
 * Offers PRO in a dialog whose buy button runs ProPurchase.buy, bumps ProUi.revision so ProShell
 * recomposes, then reports the result in a long toast.
 */
package store.tastyplay.stitchdesk

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity

/**
 * The PRO offer: what PRO unlocks, a purchase through the billing service, and a way to close it.
 */
internal class ProController(private val activity: ComponentActivity) {
    fun show() {
        // The toast's text follows buy's result, which is false both when the purchase fails and
        // when it is not confirmed as active; the close button has no listener, so it only
        // dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle("Вышивка рядом PRO")
            .setMessage("PRO — разовая покупка: сохранение, передача и открытие PDF и CSV. Для покупки и подтверждения нужен интернет.")
            .setPositiveButton("Купить PRO") { _, _ ->
                val bought = ProPurchase(activity).buy()
                // The purchase state may have changed, so ProShell draws the content again.
                ProUi.revision++
                Toast.makeText(activity, if (bought) "PRO активирован" else "Покупка не подтверждена, PRO не активирован", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
