/*
 * Hands reading a stitch book from the URI to the model's files helper.
 */
package store.tastyplay.stitchdesk

import android.net.Uri

internal suspend fun StitchViewModel.readImportBook(uri: Uri): StitchBook = files.readBook(uri)
