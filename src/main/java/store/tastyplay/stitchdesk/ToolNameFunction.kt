/*
 * Exposes toolName as a function object typed (Tool) -> String.
 */
package store.tastyplay.stitchdesk

internal object ToolNameFunction : (Tool) -> String {
    override fun invoke(tool: Tool): String = toolName(tool)
}
