/*
 * Keeps one purchase controller per activity and gates PRO features. guard runs the action when
 * the purchase is active; otherwise it shows a toast naming the feature and calls show on that
 * activity's controller.
 */
package store.tastyplay.stitchdesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

/**
 * revision is Compose state, so readers recompose when it changes. Each install needs a matching
 * release, or the map keeps the activity.
 */
object ProUi { var revision by mutableIntStateOf(0); private val controllers = ConcurrentHashMap<ComponentActivity, ProController>(); fun install(activity: ComponentActivity) { if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity) }; fun release(activity: ComponentActivity) { controllers.remove(activity) }; fun show(activity: ComponentActivity) { controllers[activity]?.show() }; fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) { if (ProPurchase(activity).active()) action() else { Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show(); show(activity) } } }
