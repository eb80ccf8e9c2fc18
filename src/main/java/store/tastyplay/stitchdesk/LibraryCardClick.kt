/*
 * Turns a library card's click into opening that chart by its id in the view model.
 */
package store.tastyplay.stitchdesk

/**
 * Binds one chart to the card's click: opens it in the workspace.
 */
internal class LibraryCardClick(
    private val model: StitchViewModel,
    private val chart: Chart,
) : () -> Unit {
    override fun invoke() = model.open(chart.id)
}
