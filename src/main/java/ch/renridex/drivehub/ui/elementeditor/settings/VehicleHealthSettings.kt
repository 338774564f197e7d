/*
 * Renders a settings column for a vehicle health element: a clear-button switch, a font size
 * slider, a text color picker and button rows for font family and style. Every control calls the
 * view model's updateActiveContent with a lambda that keeps the active type and pairs it with a
 * copy of the received cfg with one field changed. The lambda ignores its second argument, so each
 * edit is built from cfg as of the last composition.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.elementeditor.components.FontSizeSlider
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Editor UI for VehicleHealth element configuration.
 */
@Composable
fun VehicleHealthSettings(
    cfg: ElementConfig.VehicleHealth,
    vm: ElementEditorViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Clear Button", modifier = Modifier.weight(1f))
            // Keyed on vm and cfg so the callback is rebuilt whenever cfg changes; a callback kept
            // from an older cfg would copy stale values and undo earlier edits.
            val onToggle = remember(vm, cfg) {
                { show: Boolean ->
                    vm.updateActiveContent { type, _ ->
                        type to cfg.copy(showClearButton = show)
                    }
                    // Ends with Unit so the lambda's type is (Boolean) -> Unit, as Switch expects,
                    // whatever updateActiveContent returns.
                    Unit
                }
            }
            Switch(checked = cfg.showClearButton, onCheckedChange = onToggle)
        }
        val onFontSize = remember(vm, cfg) {
            { size: Int ->
                vm.updateActiveContent { type, _ ->
                    type to cfg.copy(fontSize = size)
                }
                Unit
            }
        }
        FontSizeSlider("Font Size", cfg.fontSize, onFontSize)

        Text("Text Color")
        // The color is stored as a Long: toArgb gives an Int that is negative for opaque colors
        // such as 0xFF000000, and toLong keeps that sign, so toInt in the picker row restores the
        // same bits; null clears the color.
        val onColor = remember(vm, cfg) {
            { argb: Color? ->
                vm.updateActiveContent { type, _ ->
                    type to cfg.copy(textColor = argb?.toArgb()?.toLong())
                }
                Unit
            }
        }
        ColorPickerRow(cfg.textColor?.let { Color(it.toInt()) }, onColor)

        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // DEFAULT maps to a null fontFamily; other entries are stored lowercased, so SERIF is
            // saved as serif and labeled Serif.
            val families = listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE")
            families.forEach { f ->
                val onFamily = remember(vm, cfg, f) {
                    { vm.updateActiveContent { type, _ ->
                        type to cfg.copy(fontFamily = if (f == "DEFAULT") null else f.lowercase())
                    }; Unit }
                }
                // The button for the current family is disabled, which marks the active choice.
                Button(onClick = onFamily, enabled = cfg.fontFamily != (if (f == "DEFAULT") null else f.lowercase()), modifier = Modifier.padding(end = 4.dp)) {
                    Text(if (f == "DEFAULT") "Default" else f.lowercase().replaceFirstChar { it.titlecase() })
                }
            }
        }

        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Styles are stored as these uppercase strings unchanged; BOLD_ITALIC falls to the
            // else branch and is labeled B/I.
            val styles = listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC")
            styles.forEach { s ->
                val onStyle = remember(vm, cfg, s) {
                    { vm.updateActiveContent { type, _ ->
                        type to cfg.copy(fontStyle = s)
                    }; Unit }
                }
                Button(onClick = onStyle, enabled = cfg.fontStyle != s, modifier = Modifier.padding(end = 4.dp)) {
                    Text(when (s) { "NORMAL" -> "Normal"; "BOLD" -> "Bold"; "ITALIC" -> "Italic"; else -> "B/I" })
                }
            }
        }
    }
}
