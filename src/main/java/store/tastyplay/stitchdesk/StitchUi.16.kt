package store.tastyplay.stitchdesk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun SwatchDialog(model: StitchViewModel, chart: Chart, slot: Int?, onClose: () -> Unit) {
    val existing = slot?.let { chart.colors[it] }
    val name = remember { mutableStateOf(existing?.name ?: "Мой цвет") }
    val hex = remember { mutableStateOf(existing?.let { hex(it.rgb) } ?: "#669BAD") }
    val code = remember { mutableStateOf(existing?.code.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    // The swatch count is captured once, when the dialog opens, so a longer list later means an
    // add has gone through.
    val startedWithColors = remember { mutableIntStateOf(chart.colors.size) }
    // Closes once a save has finished: either a new swatch appeared or the edited one matches the input.
    LaunchedEffect(model.busy, chart.colors) {
        // The dialog closes only after this dialog has started a save and the model is no longer
        // busy.
        if (saving.readSaving() && !model.busy) {
            if (chart.colors.size > startedWithColors.readCount()) onClose()
            else if (
                slot != null &&
                chart.colors.getOrNull(slot)?.let {
                    // Both sides are trimmed, and the hex input gets a "#" prefix and is compared
                    // ignoring case, so "669bad" matches "#669BAD".
                    it.name == name.readName().trim() &&
                        it.code == code.readCode().trim() &&
                        hex(it.rgb).equals(
                            hex.readHex().trim().let { h -> if (h.startsWith("#")) h else "#$h" },
                            ignoreCase = true,
                        )
                } == true
            ) onClose()
        }
    }
    val cleanHex = hex.readHex().trim().removePrefix("#")
    // Lengths are checked on the untrimmed text. The hex must be exactly six hex digits after one
    // leading "#" is removed.
    val valid = name.readName().isNotBlank() && name.readName().length <= 64 &&
        code.readCode().length <= 48 && Regex("[A-Fa-f0-9]{6}").matches(cleanHex)
    FormDialog(
        if (slot == null) "Добавить цвет" else "Цвет ${SYMBOLS[slot]}", onClose,
        {
            // This is set before the model call, so the effect above can tell a finished save from
            // any other change.
            saving.setSaving(true)
            if (slot == null) model.addSwatch(chart.id, name.readName(), hex.readHex(), code.readCode())
            else model.editSwatch(chart.id, slot, name.readName(), hex.readHex(), code.readCode())
        },
        enabled = !model.busy && valid,
    ) {
        Field("Название, до 64", name.readName(), { name.setSwatchName(it) })
        Field("HEX, 6 знаков", hex.readHex(), { hex.setSwatchHex(it) })
        Field("Номер или код нити", code.readCode(), { code.setSwatchCode(it) })
        // The preview needs only a parseable value, so "FFF" still shows a colour while saving
        // stays disabled.
        cleanHex.toIntOrNull(16)?.let { value ->
            if (value in 0..0xFFFFFF) Box(
                Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF000000.toInt() or value), RoundedCornerShape(8.dp)),
            )
        }
        Text("Каталогов брендов в комплекте нет. Код и цвет вводятся вами; оттенок ниток сверяйте с образцом.")
    }
}

// Accessors for the dialog's remembered state.
private fun MutableState<String>.readName(): String = value
private fun MutableState<String>.setSwatchName(value: String) { this.value = value }
private fun MutableState<String>.readHex(): String = value
private fun MutableState<String>.setSwatchHex(value: String) { this.value = value }
private fun MutableState<String>.readCode(): String = value
private fun MutableState<String>.setSwatchCode(value: String) { this.value = value }
private fun MutableState<Boolean>.readSaving(): Boolean = value
private fun MutableState<Boolean>.setSaving(value: Boolean) { this.value = value }
private fun MutableIntState.readCount(): Int = intValue
