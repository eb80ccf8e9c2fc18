/*
 * Runs an action, shows any exception's message, and clears busy afterwards.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.runAction(action: suspend () -> Unit) {
    try {
        action()
    } catch (exception: Exception) {
        message = exception.message ?: "Не удалось выполнить действие"
    } finally {
        busy = false
    }
}
