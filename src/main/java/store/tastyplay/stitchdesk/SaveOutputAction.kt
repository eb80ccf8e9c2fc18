/*
 * Adapts a save callback into a no-argument click handler bound to one output.
 */
package store.tastyplay.stitchdesk

internal class SaveOutputAction(
    private val save: (Output) -> Unit,
    private val output: Output,
) : () -> Unit {
    override fun invoke() = save(output)
}
