package store.tastyplay.stitchdesk

import androidx.compose.runtime.MutableState

/**
 * Only records the output in shared state; no file is touched.
 */
internal class DeleteOutputAction(
    private val output: Output,
    private val deleting: MutableState<Output?>,
) : () -> Unit {
    // Marks the output as pending deletion.
    override fun invoke() {
        deleting.value = output
    }
}
