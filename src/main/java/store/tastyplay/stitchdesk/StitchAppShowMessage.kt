package store.tastyplay.stitchdesk

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun showMessageEffect(
    message: String?,
    snackbar: SnackbarHostState,
    model: StitchViewModel,
): suspend CoroutineScope.() -> Unit = showMsg@{
    // Null shows nothing.
    val msg = message ?: return@showMsg
    // Suspends until the snackbar is dismissed or times out, so the model is checked only
    // afterwards.
    snackbar.showSnackbar(
        message = msg,
        actionLabel = "Закрыть",
        duration = SnackbarDuration.Short,
    )
    // Only clear the message if it has not been replaced while the snackbar was shown
    if (model.message == msg) model.message = null
}
