package store.tastyplay.stitchdesk

/**
 * Suspends while files lists saved outputs; call from a coroutine.
 */
internal suspend fun StitchViewModel.listOutputs(): List<Output> = files.list()
