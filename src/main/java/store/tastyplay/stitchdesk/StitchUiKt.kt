package store.tastyplay.stitchdesk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun LibraryScreen(model: StitchViewModel, toolbarAction: () -> Unit) {
    // Only the search text is saveable, so it survives rotation and process recreation, while the
    // open dialog and pending delete below reset.
    val search = rememberSaveable { mutableStateOf("") }
    val createOpen = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<Chart?>(null) }
    // The filter reruns on every recomposition and ignores case; an empty query matches every
    // chart.
    val charts = model.book.charts.filter {
        it.title.contains(search.value, true) || it.note.contains(search.value, true)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // This count is of all charts, not the filtered ones.
        item { Text("Мои схемы", style = MaterialTheme.typography.headlineSmall); Text("${model.book.charts.size}/40 · свой рисунок, фото и отметки", style = MaterialTheme.typography.bodySmall) }
        item { libraryToolbar(model, toolbarAction, createOpen) }
        item { Field("Найти схему", search.value, { search.value = it }) }
        // The hint shows both for an empty library and when nothing matches the search.
        if (charts.isEmpty()) item { emptyLibraryHint() }
        // Keys must be unique chart ids: Compose rejects duplicate keys, and stable keys keep each
        // card's animation with its chart.
        items(charts, key = { it.id }) { chart ->
            Card(Modifier.animateItem(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PhotoView(model, chart.photoPath, Modifier.size(76.dp).clip(RoundedCornerShape(18.dp)))
                        Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) {
                            Text(chart.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(chart.note, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // A null indication removes the press ripple; a tap only marks the chart,
                        // and deletion waits for confirmation.
                        Icon(Icons.Rounded.Close, null, Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { deleteTarget.value = chart }.padding(8.dp))
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
    if (createOpen.value) CreateDialog(model) { createOpen.value = false }
    // Removal goes by id.
    deleteTarget.value?.let { chart ->
        Confirm("Удалить схему?", chart.title + "\nУдалится схема с отметками. Сначала сохраните копию книги, если она нужна.", { deleteTarget.value = null }) { model.removeChart(chart.id) }
    }
}
