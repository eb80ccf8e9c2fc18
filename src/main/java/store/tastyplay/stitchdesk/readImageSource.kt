/*
 * Reads the image at a Uri into the ImageSource that convertPhoto takes, using the application
 * context.
 */
package store.tastyplay.stitchdesk

import android.net.Uri

internal suspend fun StitchViewModel.readImageSource(uri: Uri): ImageSource = StitchImages.read(getApplication(), uri)
