/*
 * Shows the weather element's options: city and single-line switches, unit buttons, a font size
 * slider, a text color picker, and font family and style rows. Each change copies c with one field
 * replaced and passes it, paired with the unchanged type, to vm.updateActiveContent; the config
 * given to the lambda is ignored. An option button is disabled when it matches the stored value,
 * which marks the current choice.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun WeatherSettings(c: ElementConfig.Weather, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show City"); Switch(checked = c.showCity, onCheckedChange = { v -> vm.updateActiveContent { type, _ -> type to c.copy(showCity = v) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Single Line"); Switch(checked = c.singleLine, onCheckedChange = { v -> vm.updateActiveContent { type, _ -> type to c.copy(singleLine = v) } }) }
        Text("Unit")
        Row {
            // Unit is stored as CELSIUS or FAHRENHEIT and shown under that same name.
            listOf("CELSIUS", "FAHRENHEIT").forEach { unit ->
                Button(onClick = { vm.updateActiveContent { type, _ -> type to c.copy(unit = unit) } }, modifier = Modifier.padding(end = 4.dp), enabled = c.unit != unit) { Text(unit) }
            }
        }
        Text("Font Size: ${c.fontSize}")
        // Font size runs from 8 to 64 and is truncated to an Int, so 20.6 stores 20.
        Slider(value = c.fontSize.toFloat(), onValueChange = { v -> vm.updateActiveContent { type, _ -> type to c.copy(fontSize = v.toInt()) } }, valueRange = 8f..64f)
        Text("Text Color")
        // Arguments are passed by position: the current color first, then the change callback.
        // Stored Longs go through toInt() for Color, and a picked color goes back through toArgb()
        // and toLong(); null clears the color.
        ColorPickerRow(c.textColor?.let { Color(it.toInt()) }, { color -> vm.updateActiveContent { type, _ -> type to c.copy(textColor = color?.toArgb()?.toLong()) } })
        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // "DEFAULT" is stored as no font family; the others as their lower-case name
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { v -> val family = when { v == "DEFAULT" -> null; else -> v.lowercase() }; Button(onClick = { vm.updateActiveContent { type, _ -> type to c.copy(fontFamily = family) } }, modifier = Modifier.padding(end = 4.dp), enabled = c.fontFamily != family) { Text(v) } }
        }
        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Styles are stored under their upper-case names, and each button shows the same name.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { v -> Button(onClick = { vm.updateActiveContent { type, _ -> type to c.copy(fontStyle = v) } }, modifier = Modifier.padding(end = 4.dp), enabled = c.fontStyle != v) { Text(v) } }
        }
    }
}
