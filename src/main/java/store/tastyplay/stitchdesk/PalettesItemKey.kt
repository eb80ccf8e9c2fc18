/*
 * Turns a per-palette key function into an index-based one by looking up items[index] first.
 */
package store.tastyplay.stitchdesk

internal class PalettesItemKey(
    private val key: (ThreadPalette) -> Any?,
    private val items: List<ThreadPalette>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
