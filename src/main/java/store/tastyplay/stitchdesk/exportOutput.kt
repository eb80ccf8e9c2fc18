package store.tastyplay.stitchdesk

/**
 * Writes the export of the given kind; chart exports require a chart,
 * "book" backs up the whole book. */
internal suspend fun StitchViewModel.exportOutput(
    kind: String,
    p: Chart?,
    marks: Boolean,
): Output = when (kind) {
    "png" -> files.png(requireNotNull(p), marks)
    "pdf" -> files.pdf(requireNotNull(p), marks)
    "csv" -> files.paletteCsv(requireNotNull(p))
    "book" -> files.backup(book)
    else -> error("Неизвестный формат")
}
