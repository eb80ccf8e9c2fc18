/*
 * Exposes styleName as a function object typed (ChartStyle) -> String.
 */
package store.tastyplay.stitchdesk

internal object StyleNameFunction : (ChartStyle) -> String {
    override fun invoke(style: ChartStyle): String = styleName(style)
}
