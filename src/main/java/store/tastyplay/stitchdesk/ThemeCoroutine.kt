/*
 * Accepts only three theme names and then commits a copy of the book with the new theme.
 */
package store.tastyplay.stitchdesk

internal class ThemeCoroutine(private val value: String, private val model: StitchViewModel) {
    suspend operator fun invoke() {
        // Any other value throws IllegalArgumentException, so commit never runs.
        require(value in listOf("warm", "sage", "dark"))
        model.commit(model.book.copy(theme = value))
    }
}
