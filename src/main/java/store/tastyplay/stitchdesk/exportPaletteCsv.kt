/*
 * Builds the palette CSV straight from a ThreadPalette, so no chart is needed.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.exportPaletteCsv(palette: ThreadPalette): Output = files.paletteCsv(palette)
