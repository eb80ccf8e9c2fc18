package store.tastyplay.stitchdesk

/**
 * Writes the export of the given kind; chart exports require a chart,
 * "book" backs up the whole book. */
internal suspend fun StitchViewModel.exportOutput(
    kind: String,
    chart: Chart?,
    marks: Boolean,
): Output = when (kind) {
    "png" -> files.png(requireNotNull(chart), marks)
    "pdf" -> files.pdf(requireNotNull(chart), marks)
    "csv" -> files.paletteCsv(requireNotNull(chart))
    "book" -> files.backup(book)
    else -> error("Неизвестный формат")
}
