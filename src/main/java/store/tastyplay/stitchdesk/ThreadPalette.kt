/*
 * Groups swatches under a title, taking a new id from newId() whenever none is passed.
 */
package store.tastyplay.stitchdesk

data class ThreadPalette(
    val id: String = newId(),
    val title: String,
    val colors: List<Swatch>
)
