package store.tastyplay.stitchdesk

/**
 * Полная библиотека пользователя: все схемы и все палитры одним файлом.
 */
data class StitchBook(
    val charts: List<Chart>,
    val palettes: List<ThreadPalette>,
    val theme: String = "warm",
)
