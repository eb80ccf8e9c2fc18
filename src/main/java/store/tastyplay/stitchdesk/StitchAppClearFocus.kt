/*
 * Builds a suspend block that clears focus and hides the soft keyboard.
 */
package store.tastyplay.stitchdesk

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * With force false, a focused element may refuse to lose focus.
 */
internal fun clearFocusEffect(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
): suspend CoroutineScope.() -> Unit = {
    focusManager.clearFocus(force = false)
    keyboard?.hide()
}
