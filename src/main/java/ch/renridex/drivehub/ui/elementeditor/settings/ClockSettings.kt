/*
 * Shows the editing controls for a clock element's time and date appearance and turns each user
 * change into a new Clock config handed to vm.updateActiveContent. Each switch, slider and button
 * row passes a lambda that receives the element type and a config, copies the config with one
 * field changed, and returns the unchanged type paired with the copy. The controls read their
 * values from c, so a control only shows a change once the caller recomposes with an updated
 * config.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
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
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Most callbacks cast the config that updateActiveContent hands them to Clock instead of using c,
 * so they build on the config passed in at the time of the change; a config of another type would
 * make the cast throw ClassCastException.
 */
@Composable
fun ClockSettings(c: ElementConfig.Clock, vm: ElementEditorViewModel) {
    // Seconds toggle
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Show seconds")
            // remember keyed on vm and c keeps one lambda instance across recompositions until
            // either key changes, and a new c, compared by equals, yields a fresh callback.
            Switch(
                checked = c.showSeconds,
                onCheckedChange = remember(vm, c) { { checked -> vm.updateActiveContent { t, cf -> t to (cf as ElementConfig.Clock).copy(showSeconds = checked) } } }
            )
        }
        // 24h toggle
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Use 24h format")
            Switch(
                checked = c.use24h,
                onCheckedChange = remember(vm, c) { { checked -> vm.updateActiveContent { t, cf -> t to (cf as ElementConfig.Clock).copy(use24h = checked) } } }
            )
        }
        // Font size (time)
        Text(text = "Font Size: ${c.fontSize}")
        // The range is 8 to 200 and v.toInt() truncates, so dragging to 37.6 stores 37 and the
        // label above shows 37.
        Slider(
            value = c.fontSize.toFloat(), valueRange = 8f..200f,
            onValueChange = remember(vm, c) { { v -> vm.updateActiveContent { t, cf -> t to (cf as ElementConfig.Clock).copy(fontSize = v.toInt()) } } }
        )

        // ── Time color ──
        Text("Text Color", style = MaterialTheme.typography.titleSmall)
        // Colors are stored as ARGB Longs: opaque red gives toArgb() -65536, which is kept as
        // -65536L, and toInt() restores the same Int for Color. Null means no color is set. Unlike
        // the other callbacks, this one ignores the config passed in and copies c, the value
        // remembered with the current keys.
        ColorPickerRow(
            current = c.textColor?.let { Color(it.toInt()) },
            onChange = remember(vm, c) {
                { color: Color? ->
                    vm.updateActiveContent { type, _ ->
                        type to c.copy(textColor = color?.toArgb()?.toLong())
                    }
                }
            }
        )

        // ── Time font family ──
        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // DEFAULT maps to a null fontFamily and the others to their lower-case name, e.g.
            // MONOSPACE to monospace, and lowercase() does not depend on the locale. The button
            // that matches the stored value is disabled to mark the current choice, so a null
            // fontFamily disables DEFAULT.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { family ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, cfg ->
                            type to (cfg as ElementConfig.Clock).copy(
                                fontFamily = if (family == "DEFAULT") null else family.lowercase()
                            )
                        }
                    },
                    enabled = c.fontFamily != (if (family == "DEFAULT") null else family.lowercase()),
                    modifier = Modifier.padding(end = 4.dp)
                ) { Text(family) }
            }
        }

        // ── Time font style ──
        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Styles are stored as the listed upper-case names, e.g. BOLD_ITALIC. A stored value
            // outside the list leaves all four buttons enabled.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { style ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, cfg ->
                            type to (cfg as ElementConfig.Clock).copy(fontStyle = style)
                        }
                    },
                    enabled = c.fontStyle != style,
                    modifier = Modifier.padding(end = 4.dp)
                ) { Text(style) }
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // ── Date font size ──
        Text(text = "Date Font Size: ${c.dateFontSize}")
        // The date size has its own range, 8 to 120, and is truncated like the time size, so 119.9
        // stores 119.
        Slider(
            value = c.dateFontSize.toFloat(), valueRange = 8f..120f,
            onValueChange = remember(vm, c) {
                { v ->
                    vm.updateActiveContent { t, cfg ->
                        val clock = cfg as ElementConfig.Clock
                        t to clock.copy(dateFontSize = v.toInt())
                    }
                }
            }
        )

        // ── Date font family ──
        Text("Date Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Uses the same mapping as the time font family but writes and compares
            // dateFontFamily, so time and date fonts are chosen independently.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { family ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, cfg ->
                            type to (cfg as ElementConfig.Clock).copy(
                                dateFontFamily = if (family == "DEFAULT") null else family.lowercase()
                            )
                        }
                    },
                    enabled = c.dateFontFamily != (if (family == "DEFAULT") null else family.lowercase()),
                    modifier = Modifier.padding(end = 4.dp)
                ) { Text(family) }
            }
        }

        // ── Date font style ──
        Text("Date Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { style ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, cfg ->
                            type to (cfg as ElementConfig.Clock).copy(dateFontStyle = style)
                        }
                    },
                    enabled = c.dateFontStyle != style,
                    modifier = Modifier.padding(end = 4.dp)
                ) { Text(style) }
            }
        }
    }
}
