package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * enabled turns off both buttons together. Back or an outside tap still reaches onDismiss through
 * onDismissRequest.
 */
@Composable private fun FormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "Сохранить",
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The controller may be null, hence the safe call on dispose.
    val keyboard = LocalSoftwareKeyboardController.current
    // Hide the keyboard when the dialog leaves the composition.
    DisposableEffect(Unit) { onDispose { keyboard?.hide() } }
    // The content sits in a scrolling column capped at 440 dp, so a long form scrolls instead of
    // making the dialog taller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = enabled) { Text("Отмена") } },
        title = { Text(title) },
        text = { Column(modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) { content() } }
    )
}

/**
 * Confirming runs onConfirm and then onDismiss, so callers never close the dialog themselves.
 * "Нет" only dismisses.
 */
@Composable private fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(onDismiss, { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Да") } }, dismissButton = { TextButton(onDismiss) { Text("Нет") } }, title = { Text(title) }, text = { Text(text) })
