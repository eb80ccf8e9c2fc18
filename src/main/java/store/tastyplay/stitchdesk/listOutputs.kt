package store.tastyplay.stitchdesk

/**
 * Suspends while files lists saved outputs; call from a coroutine.
 * Returns exactly what files lists; there is no sorting or filtering here.
 */
internal suspend fun StitchViewModel.listOutputs(): List<Output> = files.list()
