/*
 * Builds a recovery output by passing the store's raw contents to the files helper.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.recoveryOutput(): Output = files.recovery(store.raw())
