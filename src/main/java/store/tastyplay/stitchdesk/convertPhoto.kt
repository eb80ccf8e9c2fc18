package store.tastyplay.stitchdesk

/**
 * Converts an image into a chart; the title is trimmed before conversion. */
internal suspend fun StitchViewModel.convertPhoto(
    source: ImageSource,
    title: String,
    w: Int,
    h: Int,
    colorCount: Int,
    supplied: List<Swatch>?,
    removeWhite: Boolean,
): Chart = StitchImages.convert(source, title.trim(), w, h, colorCount, supplied, removeWhite)
