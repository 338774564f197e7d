/*
 * Builds the editor for a text element with up to two lines, each with its own content, size,
 * color, font family and style, plus a shared alignment and an action list. A static help card
 * lists placeholder names for the user; nothing here reads or replaces them. Every control copies
 * c, the config this composition was drawn with, changes one field and hands the copy with the
 * unchanged type to vm.updateActiveContent. The config passed into the lambda, named b, is not
 * used.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Holds no local state, so each control shows the value in c until the view model supplies a new
 * config.
 */
@Composable
fun TextSettings(c: ElementConfig.Text, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Hilfetext-Card
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            // The help card holds only fixed strings and reads no state, so it stays the same
            // whatever c contains.
            Column(Modifier.padding(12.dp)) {
                Text("📝 Text-Element für bis zu zwei Zeilen",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Verwende Platzhalter zur Erstellung dynamischer Inhalte:",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {speed} / {speedkm} - Geschwindigkeit in km/h",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {rpm} - Motor-RPM",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {time} - Aktuelle Zeit (HH:MM)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {temp} / {temperature} / {temperaturec} - Außentemperatur in °C",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {temp-unit} - Temperatureinheit (km/mls/mph)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• {gear} / {gearname} - Aktuelle Gangstufe (R=Reverse, N=Neutral, keine Anzeige=Full Auto)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("• Beispiel: 'Speed: {speedkm} km/h' oder 'Gang: {gear}'",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Linie 1
        OutlinedTextField(
            value = c.line1,
            onValueChange = { v -> vm.updateActiveContent { t, b -> t to c.copy(line1 = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Linie 1") }
        )
        // size1 is an Int, so the label always shows a whole number.
        Text("Font Size 1: ${c.size1}")
        // Font size is limited to 8 to 120 and stored as a whole number, so 24.7 becomes 24.
        Slider(
            value = c.size1.toFloat(),
            onValueChange = { v -> vm.updateActiveContent { t, b -> t to c.copy(size1 = v.toInt()) } },
            valueRange = 8f..120f
        )
        Text("Color 1")
        // Colors are stored as ARGB Longs: toArgb() gives an Int such as -16777216 for opaque
        // black, widened to -16777216L, and toInt() brings it back unchanged for Color(). A null
        // color from the picker clears color1.
        ColorPickerRow(
            current = c.color1?.let { Color(it.toInt()) },
            onChange = { col -> vm.updateActiveContent { t, b -> t to c.copy(color1 = col?.toArgb()?.toLong()) } }
        )

        // Font Family Auswahl für Linie 1
        Text("Font Family 1")
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // DEFAULT is stored as a null fontFamily1 and the rest as locale-independent lower
            // case, e.g. SERIF as serif. The button whose value equals the stored one is disabled
            // to show the selection, so a null fontFamily1 disables DEFAULT.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { fontFamily ->
                Button(
                    onClick = {
                        vm.updateActiveContent { t, b ->
                            t to c.copy(fontFamily1 = if (fontFamily == "DEFAULT") null else fontFamily.lowercase())
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontFamily1 != (if (fontFamily == "DEFAULT") null else fontFamily.lowercase())
                ) {
                    // Labels are shortened for display only: MONOSPACE shows as Mono but is stored
                    // as monospace.
                    Text(when(fontFamily) {
                        "SANS" -> "Sans"
                        "SERIF" -> "Serif"
                        "MONOSPACE" -> "Mono"
                        else -> "Default"
                    })
                }
            }
        }

        // Font Style Auswahl für Linie 1
        Text("Font Style 1")
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Style is stored as the upper-case constant; a stored value outside these four leaves
            // every button enabled.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { style ->
                Button(
                    onClick = {
                        vm.updateActiveContent { t, b ->
                            t to c.copy(fontStyle1 = style)
                        }
                    },
                    modifier = Modifier.padding(end = 2.dp),
                    enabled = c.fontStyle1 != style
                ) {
                    // Single-letter labels keep the four buttons narrow, and NORMAL falls to the
                    // else branch and shows N.
                    Text(when(style) {
                        "BOLD" -> "B"
                        "ITALIC" -> "I"
                        "BOLD_ITALIC" -> "BI"
                        else -> "N"
                    })
                }
            }
        }

        OutlinedTextField(
            value = c.line2,
            onValueChange = { v -> vm.updateActiveContent { t, b -> t to c.copy(line2 = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Linie 2 (optional)") }
        )
        Text("Font Size 2: ${c.size2}")
        // Uses the same 8 to 120 range and truncation as size1, e.g. 60.9 stores 60.
        Slider(
            value = c.size2.toFloat(),
            onValueChange = { v -> vm.updateActiveContent { t, b -> t to c.copy(size2 = v.toInt()) } },
            valueRange = 8f..120f
        )
        Text("Color 2")
        // Writes color2 with the same ARGB Long conversion as color1.
        ColorPickerRow(
            current = c.color2?.let { Color(it.toInt()) },
            onChange = { col -> vm.updateActiveContent { t, b -> t to c.copy(color2 = col?.toArgb()?.toLong()) } }
        )

        // Font Family Auswahl für Linie 2
        Text("Font Family 2")
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Uses the same mapping as font family 1 but reads and writes fontFamily2, so the two
            // lines choose their fonts independently.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { fontFamily ->
                Button(
                    onClick = {
                        vm.updateActiveContent { t, b ->
                            t to c.copy(fontFamily2 = if (fontFamily == "DEFAULT") null else fontFamily.lowercase())
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontFamily2 != (if (fontFamily == "DEFAULT") null else fontFamily.lowercase())
                ) {
                    Text(when(fontFamily) {
                        "SANS" -> "Sans"
                        "SERIF" -> "Serif"
                        "MONOSPACE" -> "Mono"
                        else -> "Default"
                    })
                }
            }
        }

        // Font Style Auswahl für Linie 2
        Text("Font Style 2")
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Writes fontStyle2, and the enabled check compares against fontStyle2, not
            // fontStyle1.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { style ->
                Button(
                    onClick = {
                        vm.updateActiveContent { t, b ->
                            t to c.copy(fontStyle2 = style)
                        }
                    },
                    modifier = Modifier.padding(end = 2.dp),
                    enabled = c.fontStyle2 != style
                ) {
                    Text(when(style) {
                        "BOLD" -> "B"
                        "ITALIC" -> "I"
                        "BOLD_ITALIC" -> "BI"
                        else -> "N"
                    })
                }
            }
        }

        // Alignment Auswahl
        Text("Alignment")
        // This row has no spacedBy, unlike the font rows, so only the 4 dp end padding separates
        // its buttons.
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Alignment is stored as LEFT, CENTER or RIGHT and labelled in German; the button for
            // the stored value is disabled.
            listOf("LEFT", "CENTER", "RIGHT").forEach { alignment ->
                Button(
                    onClick = {
                        vm.updateActiveContent { t, b ->
                            t to c.copy(alignment = alignment)
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.alignment != alignment
                ) {
                    Text(when(alignment) {
                        "LEFT" -> "Links"
                        "CENTER" -> "Mitte"
                        "RIGHT" -> "Rechts"
                        else -> alignment
                    })
                }
            }
        }

        // Text Actions (Klick-Aktionen auf den Text)
        Text("Actions", style = MaterialTheme.typography.titleMedium)
        // collectAsState(emptyList()) shows no media sources until the flow delivers a list, then
        // recomposes with each new one.
        val mediaSources by vm.mediaSources.collectAsState(emptyList())
        // The editor returns the whole new action list, which replaces c.actions.
        ActionListEditor(
            actions = c.actions,
            mediaSources = mediaSources,
            onUpdate = { acts -> vm.updateActiveContent { t, b -> t to c.copy(actions = acts) } }
        )
    }
}
