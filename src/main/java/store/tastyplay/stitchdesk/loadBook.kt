/*
 * Suspends while store loads the book, returning its LoadedBook without changes.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.loadBook(): LoadedBook = store.load()
