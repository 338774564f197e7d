/*
 * Renders the controls for a driving mode selector element: a label switch, orientation and design
 * choices, a font size slider, and font family and style rows. Each option row is a fixed list of
 * upper-case constants. The stored value is the constant itself except for font family, and the
 * button that equals the stored value is disabled to mark it.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import java.util.Locale

/**
 * Edits a DrivingModeSelector config. Every change rebuilds the element config from c, the value
 * this composition was drawn with, and passes it to vm.updateActiveContent.
 */
@Composable
fun DrivingModeSelectorSettings(c: ElementConfig.DrivingModeSelector, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Labels")
            Switch(
                checked = c.showLabels,
                onCheckedChange = { checked -> vm.updateActiveContent { t, _ -> t to c.copy(showLabels = checked) } })
        }
        Text("Orientation", style = MaterialTheme.typography.titleSmall)
        Row {
            // Button labels turn the constant into title case with Locale.ROOT, e.g. HORIZONTAL
            // shows as Horizontal, while the stored orientation stays HORIZONTAL.
            listOf("HORIZONTAL", "VERTICAL").forEach { s ->
                Button(onClick = { vm.updateActiveContent { t, _ -> t to c.copy(orientation = s) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.orientation != s) { Text(s.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() }) }
            }
        }
        Text("Design", style = MaterialTheme.typography.titleSmall)
        Row {
            // Design is stored as CLASSIC or MODERN; a stored design outside that list leaves both
            // buttons enabled.
            listOf("CLASSIC", "MODERN").forEach { s ->
                Button(onClick = { vm.updateActiveContent { t, _ -> t to c.copy(design = s) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.design != s) { Text(s.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() }) }
            }
        }
        Text("Font Size: ${c.fontSize}")
        // The slider keeps fontSize between 8 and 32, truncated to a whole size, so 12.5 is stored
        // as 12.
        Slider(value = c.fontSize.toFloat(), onValueChange = { v ->
            vm.updateActiveContent { t, _ -> t to c.copy(fontSize = v.toInt()) }
        }, valueRange = 8f..32f)
        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { s ->
                // "DEFAULT" is stored as no font family, the others in lower case
                Button(onClick = { vm.updateActiveContent { t, _ -> t to c.copy(fontFamily = if (s == "DEFAULT") null else s.lowercase(Locale.ROOT)) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontFamily != (if (s == "DEFAULT") null else s.lowercase(Locale.ROOT))) {
                    // The label uses the same title-case rule, so MONOSPACE reads Monospace while
                    // SANS is stored as sans.
                    Text(s.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() })
                }
            }
        }
        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only the first character is raised to upper case, so BOLD_ITALIC is labelled
            // Bold_italic but stored as BOLD_ITALIC.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { s ->
                Button(onClick = { vm.updateActiveContent { t, _ -> t to c.copy(fontStyle = s) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontStyle != s) { Text(s.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() }) }
            }
        }
    }
}
