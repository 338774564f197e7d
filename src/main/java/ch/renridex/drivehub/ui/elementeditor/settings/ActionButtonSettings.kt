/*
 * Draws the settings panel of an action button element and turns each control into a call to the
 * view model's updateActiveContent. Every control reads the config passed in for this composition,
 * and most edits copy that config with one field changed. The icon pick instead copies whatever
 * content is current when the update runs. Colours travel as Long ARGB values in the config and as
 * Color inside the picker rows.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Replaces the action list of an assistant button with a copy of [c] holding [actions]. The first
 * value handed in by updateActiveContent is passed back unchanged and the current content is not
 * read, so every other field comes from [c].
 */
internal fun assistantButtonSettingsUpdateActions(vm: ElementEditorViewModel, c: ElementConfig.AssistantButton, actions: List<Action>) {
    vm.updateActiveContent { id, contentStack ->
        id to c.copy(actions = actions)
    }
}
@Composable
fun ActionButtonSettings(c: ElementConfig.ActionButton, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each keystroke writes the whole field text as the label, and an empty field is stored as
        // an empty label.
        OutlinedTextField(value = c.label, onValueChange = { updateLabel(vm, c, it) }, label = { Text("Label") }, modifier = Modifier.fillMaxWidth())
        Text("Icon", style = MaterialTheme.typography.titleSmall)
        // Icon names are stored as these exact strings; a chip shows as selected only when c.icon
        // equals one of them, so an icon outside this list leaves every chip unselected.
        val icons = listOf("MUSIC", "RADIO", "TV", "VIDEO", "SETTINGS", "APPS", "VOICE", "PLAY", "PAUSE", "NEXT", "PREV", "PODCAST", "MAP", "NAVIGATION", "AUTO", "MQTT", "RESET", "SCREEN", "LAYOUT", "PAGE", "RESIZE", "VISIBILITY", "EDIT", "CANBUS", "SWAP")
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            icons.forEach { iconName ->
                FilterChip(selected = c.icon == iconName, onClick = { selectIcon(vm, iconName) }, label = { IconChipLabel(iconName) }, modifier = Modifier.padding(end = 4.dp))
            }
        }
        Text("Icon Color")
        // The picker's Color goes through toArgb() then toLong(), and back through toInt(). Opaque
        // white is ARGB 0xFFFFFFFF, an Int of -1, so it is stored as -1L and toInt() gives -1
        // again; null keeps the element's default colour.
        ColorPickerRow(current = c.iconColor?.let { Color(it.toInt()) }, onChange = { c2 -> vm.updateActiveContent { id, contentStack -> id to c.copy(iconColor = c2?.toArgb()?.toLong()) } })
        Text("Label Text Color")
        ColorPickerRow(current = c.textColor?.let { Color(it.toInt()) }, onChange = { c2 -> vm.updateActiveContent { id, contentStack -> id to c.copy(textColor = c2?.toArgb()?.toLong()) } })
        Text("Label Font Size: ${c.fontSize}")
        // The slider covers 8 to 48, so a drag never produces a size outside that range.
        Slider(value = c.fontSize.toFloat(), onValueChange = { updateFontSize(vm, c, it) }, valueRange = 8f..48f)
        Text("Icon Size: ${c.iconSize}")
        Slider(value = c.iconSize.toFloat(), onValueChange = { updateIconSize(vm, c, it) }, valueRange = 16f..128f)
        Text("Label Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { family ->
                // "DEFAULT" is stored as no font family; the others as their lowercase name
                val familyKey = if (family == "DEFAULT") null else family.lowercase()
                // A button is disabled while its family is the stored one, so DEFAULT is greyed
                // out whenever fontFamily is null.
                Button(onClick = { updateFontFamily(vm, c, family) }, enabled = c.fontFamily != familyKey, modifier = Modifier.padding(end = 4.dp)) {
                    FontFamilyLabel(family)
                }
            }
        }
        Text("Label Alignment")
        Row {
            // Alignment is stored as the upper-case word itself, unlike the font family.
            listOf("LEFT", "CENTER", "RIGHT").forEach { align ->
                Button(onClick = { updateAlignment(vm, c, align) }, enabled = c.alignment != align, modifier = Modifier.padding(end = 4.dp)) {
                    AlignmentLabel(align)
                }
            }
        }
        Text("Design", style = MaterialTheme.typography.titleSmall)
        Row {
            listOf("CLASSIC", "MODERN").forEach { design ->
                Button(onClick = { updateDesign(vm, c, design) }, enabled = c.design != design, modifier = Modifier.padding(end = 4.dp)) {
                    DesignLabel(design)
                }
            }
        }
        Text("Actions", style = MaterialTheme.typography.titleMedium)
        // Until the first media source list arrives, the action editor is drawn with an empty
        // list.
        val mediaSources by vm.mediaSources.collectAsState(initial = emptyList())
        ActionListEditor(actions = c.actions, mediaSources = mediaSources, onUpdate = { actions -> updateActions(vm, c, actions) })
    }
}

// One-field edits of ActionButtonSettings. Each keeps the element type and writes a copy of the
// config the screen was drawn with.

private fun updateLabel(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, label: String) =
    vm.updateActiveContent { type, _ -> type to c.copy(label = label) }

// Reads the current content, so an icon pick never drops edits made since the last composition.
private fun selectIcon(vm: ElementEditorViewModel, icon: String) =
    vm.updateActiveContent { type, current -> type to ((current as? ElementConfig.ActionButton)?.copy(icon = icon) ?: current) }

@Composable
private fun IconChipLabel(name: String) = Text(name)

// Slider values are truncated to whole sizes, so 13.8 is stored as 13.
private fun updateFontSize(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, size: Float) =
    vm.updateActiveContent { type, _ -> type to c.copy(fontSize = size.toInt()) }

/**
 * Truncated the same way as the font size; the slider limits drags to 16 to 128.
 */
private fun updateIconSize(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, size: Float) =
    vm.updateActiveContent { type, _ -> type to c.copy(iconSize = size.toInt()) }

// Same mapping as familyKey in the button row: "DEFAULT" is stored as null, the rest in lower case.
private fun updateFontFamily(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, family: String) =
    vm.updateActiveContent { type, _ -> type to c.copy(fontFamily = if (family == "DEFAULT") null else family.lowercase()) }

@Composable
private fun FontFamilyLabel(family: String) = Text(family)

private fun updateAlignment(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, alignment: String) =
    vm.updateActiveContent { type, _ -> type to c.copy(alignment = alignment) }

@Composable
private fun AlignmentLabel(alignment: String) = Text(alignment)

private fun updateDesign(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, design: String) =
    vm.updateActiveContent { type, _ -> type to c.copy(design = design) }

@Composable
private fun DesignLabel(design: String) = Text(design)

/**
 * The editor hands back the whole list, so this replaces c.actions rather than merging into them.
 */
private fun updateActions(vm: ElementEditorViewModel, c: ElementConfig.ActionButton, actions: List<Action>) =
    vm.updateActiveContent { type, _ -> type to c.copy(actions = actions) }
