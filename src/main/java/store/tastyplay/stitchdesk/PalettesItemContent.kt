/*
 * Adds one full-width Card per palette to a lazy list, filling each card with content built by
 * PalettesCardContent.
 */
package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal fun LazyListScope.palettesItemContent(
    items: List<ThreadPalette>,
    model: StitchViewModel,
    renameState: MutableState<ThreadPalette?>,
    deleteState: MutableState<ThreadPalette?>,
) {
    // No key is given, so list items are tracked by position.
    items(items) { palette ->
        Card(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The returned function is applied to the Card's ColumnScope receiver.
            PalettesCardContent(
                palette = palette,
                model = model,
                rename = renameState,
                delete = deleteState,
            )(this)
        }
    }
}
