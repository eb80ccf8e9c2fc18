/*
 * Click handler that asks the model to export the palette, passing only its id.
 */
package store.tastyplay.stitchdesk

internal class PalettesExportAction(
    private val model: StitchViewModel,
    private val palette: ThreadPalette,
) : () -> Unit {
    override fun invoke() {
        model.exportPalette(palette.id)
    }
}
