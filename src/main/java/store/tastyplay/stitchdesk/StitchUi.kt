package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private val Warm = lightColorScheme(
    primary = Color(0xFFAA503E), secondary = Color(0xFF397663),
    background = Color(0xFFFFF8F1), surface = Color(0xFFFFF8F1), onSurface = Color(0xFF332C28), surfaceVariant = Color(0xFFF3E5D9)
)
/**
 * onSurface is left unset here, so Sage takes the Material3 light default for text on surfaces
 * rather than the warm brown that Warm sets.
 */
private val Sage = lightColorScheme(
    primary = Color(0xFF356953), secondary = Color(0xFF946450),
    background = Color(0xFFF5F8EF), surface = Color(0xFFF5F8EF), surfaceVariant = Color(0xFFE3EBDB)
)
private val Dark = darkColorScheme(
    primary = Color(0xFFF4AA95), secondary = Color(0xFFAACCB2),
    background = Color(0xFF202621), surface = Color(0xFF202621), surfaceVariant = Color(0xFF344039)
)

/**
 * Both whens are expressions with no else branch, so a new Tool or ChartStyle value fails to
 * compile until it gets a label here.
 */
fun toolName(t: Tool) = when (t) { Tool.MOVE -> "Двигать"; Tool.PIXEL -> "Крестик"; Tool.ERASE -> "Ластик"; Tool.FILL -> "Заливка"; Tool.LINE -> "Линия"; Tool.RECT -> "Рамка"; Tool.MARK -> "Отметить"; Tool.UNMARK -> "Снять" }
fun styleName(t: ChartStyle) = when (t) { ChartStyle.COLOR -> "Цвета"; ChartStyle.SYMBOL -> "Символы"; ChartStyle.BOTH -> "Цвет + знак" }

@Composable private fun Space() = Spacer(Modifier.height(10.dp))
/**
 * Background and surface are equal in every scheme, so Info uses surfaceVariant to stand out from
 * the page.
 */
@Composable fun Info(s: String) = Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
    Text(s, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * When z is false the button is disabled and the function is never called.
 */
@Composable private fun Action(s: String, z: Boolean = true, function: () -> Unit) = Button(onClick = function, modifier = Modifier.fillMaxWidth(), enabled = z) { Text(s) }

// z switches to a numeric keyboard; i is the minimum line count, and 1 means a single-line field
@Composable private fun Field(s: String, s1: String, function: (String) -> Unit, z: Boolean = false, i: Int = 1) = OutlinedTextField(value = s1, onValueChange = function, modifier = Modifier.fillMaxWidth(), label = { Text(s) }, keyboardOptions = KeyboardOptions(keyboardType = if (z) KeyboardType.Number else KeyboardType.Text), singleLine = i == 1, minLines = if (i > 1) i else 1)
