/*
 * Hands reading a thread palette from the URI to the model's files helper.
 */
package store.tastyplay.stitchdesk

import android.net.Uri

internal suspend fun StitchViewModel.readPaletteFile(uri: Uri): ThreadPalette = files.readPalette(uri)
