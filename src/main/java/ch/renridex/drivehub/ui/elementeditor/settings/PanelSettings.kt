/*
 * Renders an editing form for a panel element's configuration. It has a content-type picker, a
 * block of controls for each text line, a button that appends a line, and panel-wide text,
 * alignment, overflow, color and size controls. Every control reads its current value from cfg. On
 * change, it builds a modified copy of cfg and passes it to vm.updateActiveContent through a
 * lambda that keeps the first argument and discards the second. Nothing is changed in place:
 * per-line edits copy the lines list, replace one entry, and copy cfg with the new list.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Each callback captures the cfg from the composition that created it, so every edit builds on the
 * config as it was last rendered.
 */
@Composable
fun PanelSettings(cfg: ElementConfig.Panel, vm: ElementEditorViewModel) {
    val newLineText = remember { mutableStateOf(0) }
    val newLineFontSize = remember { mutableStateOf(0) }
    val newLineBold = remember { mutableStateOf(0) }
    Column(Modifier.padding(8.dp)) {
        Text("Content Type", style = MaterialTheme.typography.titleSmall)
        Row {
            // Only one content type is offered, and its button is disabled while that type is
            // already selected.
            listOf("TEXT").forEach { contentType ->
                Button(onClick = { vm.updateActiveContent { type, _ -> type to cfg.copy(contentType = contentType) } }, modifier = Modifier.padding(end=4.dp), enabled = cfg.contentType != contentType) { Text(contentType) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        }
        Spacer(Modifier.height(8.dp))
        // Each per-line callback copies the whole lines list and replaces only the entry at index
        // with an edited copy of line, so the other lines and all panel settings carry over
        // unchanged.
        cfg.lines.forEachIndexed { index, line ->
            OutlinedTextField(value = line.text, onValueChange = { txt -> val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(text = txt); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } }, modifier = Modifier.fillMaxWidth(), label = { Text("Line ${index+1}") }, maxLines = 6, minLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A line without its own size shows and slides from the panel default. The first
                // slider move writes a concrete fontSize into the line, after which it no longer
                // follows the default. The float is truncated, so 23.9 becomes 23.
                Text("Font Size: ${line.fontSize ?: cfg.fontSize}")
                Spacer(Modifier.width(8.dp))
                Slider(
                    value = (line.fontSize ?: cfg.fontSize).toFloat(),
                    onValueChange = { v -> val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(fontSize = v.toInt()); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } },
                    valueRange = 8f..120f,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bold")
                Switch(checked = line.bold, onCheckedChange = { b -> val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(bold = b); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } })
                Spacer(Modifier.width(16.dp))
                Text("Color")
                // Colors are kept as nullable Longs. toArgb gives an Int, toLong sign-extends it,
                // and toInt on the way back restores the same Int, so an opaque color whose Int is
                // negative survives the round trip. A null from the picker clears the line's own
                // color.
                ColorPickerRow(
                    current = line.color?.let { Color(it.toInt()) },
                    onChange = { c -> val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(color = c?.toArgb()?.toLong()); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } }
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Font Family")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // DEFAULT is stored as null and the other names in lowercase, for example
                    // SERIF becomes serif. The enabled check applies the same mapping, so the
                    // button for the current family is the disabled one.
                    listOf("DEFAULT","SANS","SERIF","MONOSPACE").forEach { f ->
                        Button(onClick = { val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(fontFamily = if (f == "DEFAULT") null else f.lowercase()); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } }, modifier = Modifier.padding(end = 2.dp), enabled = line.fontFamily != (if (f == "DEFAULT") null else f.lowercase())) { Text(f, fontSize = 9.sp) }
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text("Style")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Style names are stored exactly as listed, in uppercase, unlike font family
                    // names.
                    listOf("NORMAL","BOLD","ITALIC","BOLD_ITALIC").forEach { s ->
                        Button(onClick = { val mutable = cfg.lines.toMutableList(); mutable[index] = line.copy(fontStyle = s); vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) } }, modifier = Modifier.padding(end = 2.dp), enabled = line.fontStyle != s) { Text(s, fontSize = 9.sp) }
                    }
                }
            }
            // Spacing goes only between line blocks, not after the last one.
            if (index < cfg.lines.size - 1) Spacer(Modifier.height(4.dp))
        }
        // Appends a Line built with its default values to the end of the list, so the indices of
        // existing lines do not change.
        Button(onClick = {
            val mutable = cfg.lines.toMutableList()
            mutable.add(ElementConfig.Panel.Line())
            vm.updateActiveContent { type, _ -> type to cfg.copy(lines = mutable) }
        }, modifier = Modifier.fillMaxWidth()) {}
        Spacer(Modifier.height(8.dp))
        Text("Default Font Size: ${cfg.fontSize}")
        // Truncated to an Int like the per-line slider. Lines that already hold their own fontSize
        // are not affected by this default.
        Slider(value = cfg.fontSize.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to cfg.copy(fontSize = it.toInt()) } }, valueRange = 8f..120f)
        Text("Text Color")
        ColorPickerRow(
            current = cfg.textColor?.let { Color(it.toInt()) },
            onChange = { c -> vm.updateActiveContent { type, _ -> type to cfg.copy(textColor = c?.toArgb()?.toLong()) } }
        )
        // Horizontal alignment, vertical alignment and overflow are stored as the uppercase option
        // names. Each row disables the button for the value already set.
        Text("Horizontal Alignment")
        Row { listOf("LEFT","CENTER","RIGHT").forEach { a -> Button(onClick = { vm.updateActiveContent { type, _ -> type to cfg.copy(alignment = a) } }, modifier = Modifier.padding(end=4.dp), enabled = cfg.alignment != a) { Text(a) } } }
        Text("Vertical Alignment")
        Row { listOf("TOP","CENTER","BOTTOM").forEach { g -> Button(onClick = { vm.updateActiveContent { type, _ -> type to cfg.copy(verticalAlignment = g) } }, modifier = Modifier.padding(end=4.dp), enabled = cfg.verticalAlignment != g) { Text(g) } } }
        Text("Overflow")
        Row { listOf("ELLIPSIS","CLIP","VISIBLE").forEach { o -> Button(onClick = { vm.updateActiveContent { type, _ -> type to cfg.copy(overflow = o) } }, modifier = Modifier.padding(end=4.dp), enabled = cfg.overflow != o) { Text(o) } } }
        Text("Max Lines: ${cfg.maxLines}")
        // Because the float is truncated, the value 20 is reached only with the slider at its end.
        Slider(value = cfg.maxLines.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to cfg.copy(maxLines = it.toInt()) } }, valueRange = 1f..20f)
        Text("Background Color")
        // Unlike the text colors, the background is read without a null check, so current always
        // holds a color.
        ColorPickerRow(
            current = Color(cfg.backgroundColor.toInt()),
            onChange = { c -> vm.updateActiveContent { type, _ -> type to cfg.copy(backgroundColor = c!!.toArgb().toLong()) } }
        )
        // Corner radius and padding are stored as whole numbers, limited by their sliders to 0 to
        // 100 and 0 to 64.
        Text("Corner Radius: ${cfg.cornerRadius}")
        Slider(value = cfg.cornerRadius.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to cfg.copy(cornerRadius = it.toInt()) } }, valueRange = 0f..100f)
        Text("Padding: ${cfg.padding}")
        Slider(value = cfg.padding.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to cfg.copy(padding = it.toInt()) } }, valueRange = 0f..64f)
    }
}
