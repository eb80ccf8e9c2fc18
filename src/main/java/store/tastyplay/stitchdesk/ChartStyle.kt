package store.tastyplay.stitchdesk

/** Which layers to draw. */
enum class ChartStyle { COLOR, SYMBOL, BOTH }
