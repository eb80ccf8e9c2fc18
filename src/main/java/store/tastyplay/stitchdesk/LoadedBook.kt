package store.tastyplay.stitchdesk

/** A loaded book together with its token. */
data class LoadedBook(val book: StitchBook, val token: String)
