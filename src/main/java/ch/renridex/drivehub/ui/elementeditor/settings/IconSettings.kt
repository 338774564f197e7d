/*
 * Shows editing controls for one icon element and sends every change back through the view model.
 * Each control reads one field of the ElementConfig.Icon passed in. On input, it calls
 * vm.updateActiveContent with a lambda that keeps the type and pairs it with a copy of c where
 * only that field differs. Because c is the value from the last composition, each edit builds on
 * that snapshot. The new value appears only once the caller recomposes with the updated config.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun IconSettings(c: ElementConfig.Icon, vm: ElementEditorViewModel) {
    var showIconPicker by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Icon Source", style = MaterialTheme.typography.titleSmall)
        Row {
            // Each button writes its raw string as sourceType, and the button matching the current
            // source is disabled, which marks the active choice.
            listOf("WEATHER_CONDITION", "CUSTOM_URL", "CUSTOM_DRAWABLE").forEach { source ->
                Button(
                    onClick = { vm.updateActiveContent { type, _ -> type to c.copy(sourceType = source) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.sourceType != source
                ) {
                    // Underscores become spaces only in the label, so CUSTOM_URL is shown as
                    // CUSTOM URL while the stored value keeps the underscore.
                    Text(source.replace("_", " "), fontSize = 12.sp)
                }
            }
        }

        // if custom url or drawable name, show input
        if (c.sourceType == "CUSTOM_URL" || c.sourceType == "CUSTOM_DRAWABLE") {
            // This field only appears for the two custom sources. A null customPath shows as an
            // empty field, and typing stores the text unchanged, so clearing it saves an empty
            // string rather than null.
            OutlinedTextField(
                value = c.customPath.orEmpty(),
                onValueChange = { path ->
                    vm.updateActiveContent { type, _ -> type to c.copy(customPath = path) }
                },
                label = { Text(if (c.sourceType == "CUSTOM_URL") "Image URL" else "Drawable Resource Name") },
                modifier = Modifier.fillMaxWidth(),
                supportingText = {
                    Text(
                        if (c.sourceType == "CUSTOM_URL") "Enter a full image URL" else "Enter drawable resource name (without extension)",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            )
        }

        Text("Size: ${c.size}dp")
        // The slider reports floats from 16 to 128, and toInt truncates them, so 47.9 is stored as
        // 47.
        Slider(
            value = c.size.toFloat(),
            onValueChange = { value -> vm.updateActiveContent { type, _ -> type to c.copy(size = value.toInt()) } },
            valueRange = 16f..128f,
            modifier = Modifier.fillMaxWidth()
        )

        Text("Tint Color")
        // Tint is held as a Long containing the ARGB int, and toInt turns it back into a Color for
        // display. A null from the picker stores a null tint.
        ColorPickerRow(
            current = c.tint?.let { Color(it.toInt()) },
            onChange = { color -> vm.updateActiveContent { type, _ -> type to c.copy(tint = color?.toArgb()?.toLong()) } }
        )

        Text("Fallback Icon (optional)")
        // As with the path field, a null fallbackIcon shows as empty and each edit stores the
        // typed text directly.
        OutlinedTextField(
            value = c.fallbackIcon.orEmpty(),
            onValueChange = { path ->
                vm.updateActiveContent { type, _ -> type to c.copy(fallbackIcon = path) }
            },
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text("Enter drawable resource name (without extension).", style = MaterialTheme.typography.bodySmall)
            }
        )

        Text("Alignment")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored alignment is uppercased before comparing, so a saved center still
            // disables the CENTER button, while clicks always store the uppercase form. weight(1f)
            // gives the three buttons equal widths.
            listOf("LEFT", "CENTER", "RIGHT").forEach { align ->
                Button(
                    onClick = { vm.updateActiveContent { type, _ -> type to c.copy(alignment = align) } },
                    enabled = c.alignment.uppercase() != align,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(align, fontSize = 12.sp)
                }
            }
        }
    }
}
