/*
 * Adapts a share callback into a no-argument click handler bound to one output.
 */
package store.tastyplay.stitchdesk

internal class ShareOutputAction(
    private val share: (Output) -> Unit,
    private val output: Output,
) : () -> Unit {
    override fun invoke() = share(output)
}
