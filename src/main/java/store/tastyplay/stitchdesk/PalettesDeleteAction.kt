/*
 * Click handler that puts its palette into the shared delete state, replacing any palette already
 * there.
 */
package store.tastyplay.stitchdesk

import androidx.compose.runtime.MutableState

internal class PalettesDeleteAction(
    private val palette: ThreadPalette,
    private val delete: MutableState<ThreadPalette?>,
) : () -> Unit {
    override fun invoke() {
        delete.value = palette
    }
}
