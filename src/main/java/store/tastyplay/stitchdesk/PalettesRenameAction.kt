/*
 * Click handler that stores its palette in the shared rename state, overwriting any earlier value.
 */
package store.tastyplay.stitchdesk

import androidx.compose.runtime.MutableState

internal class PalettesRenameAction(
    private val palette: ThreadPalette,
    private val rename: MutableState<ThreadPalette?>,
) : () -> Unit {
    override fun invoke() {
        rename.value = palette
    }
}
