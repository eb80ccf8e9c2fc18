/*
 * Pairs a color name with its packed RGB integer and an optional code.
 */
package store.tastyplay.stitchdesk

data class Swatch(
    val name: String,
    val rgb: Int,
    val code: String = ""
)
