/*
 * Returns files.list() unchanged; the body is identical to listOutputs.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.listOutputsAfterDelete(): List<Output> = files.list()
