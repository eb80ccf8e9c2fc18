/*
 * Turns a per-palette content type function into an index-based one by looking up items[index]. An
 * out-of-range index throws.
 */
package store.tastyplay.stitchdesk

internal class PalettesItemContentType(
    private val contentType: (ThreadPalette) -> Any?,
    private val items: List<ThreadPalette>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
