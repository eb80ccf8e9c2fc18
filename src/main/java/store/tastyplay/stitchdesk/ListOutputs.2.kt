package store.tastyplay.stitchdesk

/**
 * Returns exactly what files lists; there is no sorting or filtering here.
 */
internal suspend fun StitchViewModel.listOutputs(): List<Output> = files.list()
