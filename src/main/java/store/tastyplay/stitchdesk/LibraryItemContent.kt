/*
 * Renders the chart at the given index as a full-width card. A click runs a LibraryCardClick bound
 * to the model and chart. The card body is LibraryCardContent, which shares the per-chart menu
 * flag and the deleting state. An index outside items throws.
 */
package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LibraryItemContent(
    private val items: List<Chart>,
    private val model: StitchViewModel,
    private val deleting: MutableState<Chart?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Card menu state, reset whenever the chart id changes
        val menu = remember(c.id) { mutableStateOf(false) }
        val onClick = remember(model, c) { LibraryCardClick(model, c) }
        // Disabled while model.busy is true, so no click reaches the chart during work.
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        ) {
            LibraryCardContent(c, menu, model, deleting)
        }
    }
}
