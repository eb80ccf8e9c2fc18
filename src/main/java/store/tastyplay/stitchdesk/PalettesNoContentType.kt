/*
 * Returns null for every item, so all items share one content type.
 */
package store.tastyplay.stitchdesk

internal object PalettesNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
