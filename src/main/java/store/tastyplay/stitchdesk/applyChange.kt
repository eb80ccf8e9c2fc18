package store.tastyplay.stitchdesk

/**
 * Applies a change to the chart and stamps the result with the current time. */
internal suspend fun StitchViewModel.applyChange(
    transform: (Chart) -> Chart,
    original: Chart,
): Chart = transform(original).copy(updatedAt = now())
