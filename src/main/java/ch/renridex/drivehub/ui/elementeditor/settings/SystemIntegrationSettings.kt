/*
 * Three composables render editor forms for an app button, a system app widget and a status icon.
 * Each control reads its value from the passed config. On change it calls vm.updateActiveContent
 * with a lambda that returns the type unchanged, paired with a copy of the config that carries the
 * new field. The widget form instead hands picking to the pickWidget callback. Colours are stored
 * as Long ARGB values: read through toInt into Color, written back through toArgb().toLong(), with
 * null meaning unset. Dropdown open flags are remembered local state, so they reset when the
 * composable leaves composition.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.AppWidgetConfig
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableApps
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Lays out the controls that edit an app button's app, label, icon, colours,
// size, font, alignment and design.
@Composable
fun AppButtonSettings(
    c: ElementConfig.AppButton,
    vm: ElementEditorViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val apps = rememberAvailableApps()
        // This flag only controls whether the menu is open; the config changes only when an item
        // is clicked, which writes packageName and closes the menu in the same handler.
        var menuExpanded by remember { mutableStateOf(false) }
        Text("Select App")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { menuExpanded = true }) {
                // Each entry is (package, label): the chosen app's label shows, a package missing
                // from the list shows raw, and "Select" shows while none is set.
                Text(apps.find { it.first == c.packageName }?.second ?: c.packageName ?: "Select")
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                apps.forEach { app ->
                    DropdownMenuItem(text = { Text(app.second) }, onClick = { vm.updateActiveContent { t, _ -> t to c.copy(packageName = app.first) }; menuExpanded = false })
                }
            }
        }
        // A null customLabel shows as an empty field, and clearing the field stores null rather
        // than an empty string, so an empty label and no label stay the same state.
        OutlinedTextField(c.customLabel ?: "", { if(it.isEmpty()) vm.updateActiveContent { t, _ -> t to c.copy(customLabel=null) } else vm.updateActiveContent { t, _ -> t to c.copy(customLabel=it) } }, Modifier.fillMaxWidth(), label={Text("Custom Label (Optional)")})
        Row(verticalAlignment = Alignment.CenterVertically) { 
            Text("Show Label"); 
            Switch(c.showLabel, { vm.updateActiveContent { t, _ -> t to c.copy(showLabel=it) } }) 
        }
        
        Text("Icon Color", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
        // An unset iconColor passes null to the picker, and a null choice writes null back,
        // clearing the colour instead of storing a default.
        ColorPickerRow(
            current = c.iconColor?.let { Color(it.toInt()) },
            onChange = { newColor -> vm.updateActiveContent { t, _ -> t to c.copy(iconColor = newColor?.toArgb()?.toLong()) } }
        )
        
        Text("Icon Size: ${c.iconSize}")
        // The slider reports floats and toInt truncates them, so dragging to 47.9 stores 47;
        // stored sizes stay within 16 to 128 as long as the slider is the only writer.
        Slider(c.iconSize.toFloat(), { vm.updateActiveContent { t, _ -> t to c.copy(iconSize=it.toInt()) } }, valueRange=16f..128f)
        
        Text("Corner Radius: ${c.cornerRadius}")
        Slider(c.cornerRadius.toFloat(), { vm.updateActiveContent { t, _ -> t to c.copy(cornerRadius=it.toInt()) } }, valueRange=0f..100f)
        
        Text("Label Text Color", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
        ColorPickerRow(
            current = c.textColor?.let { Color(it.toInt()) },
            onChange = { newColor -> vm.updateActiveContent { t, _ -> t to c.copy(textColor = newColor?.toArgb()?.toLong()) } }
        )

        Text("Label Font Size: ${c.fontSize}")
        Slider(c.fontSize.toFloat(), { vm.updateActiveContent { t, _ -> t to c.copy(fontSize=it.toInt()) } }, valueRange=8f..48f)

        Text("Label Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // DEFAULT maps to a null fontFamily and the other names are stored lowercased, so
            // SERIF becomes "serif". The enabled check uses the same mapping, so the button for
            // the current family is disabled and marks the selection.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { family ->
                Button(
                    onClick = { vm.updateActiveContent { t, _ -> t to c.copy(fontFamily = if (family == "DEFAULT") null else family.lowercase()) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontFamily != (if (family == "DEFAULT") null else family.lowercase())
                ) { Text(family) }
            }
        }

        Text("Label Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Style names are stored exactly as listed, unlike families, so the disabled button is
            // the one equal to fontStyle; a stored value outside this list leaves every button
            // enabled.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { style ->
                Button(
                    onClick = { vm.updateActiveContent { t, _ -> t to c.copy(fontStyle = style) } },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = c.fontStyle != style
                ) { Text(style) }
            }
        }

        Text("Label Alignment")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Alignment follows the same pattern: the raw name is stored and the matching button
            // is disabled.
            listOf("LEFT", "CENTER", "RIGHT").forEach { alignment ->
                Button(
                    onClick = { vm.updateActiveContent { t, _ -> t to c.copy(alignment = alignment) } },
                     modifier = Modifier.padding(end = 4.dp),
                    enabled = c.alignment != alignment
                ) { Text(alignment) }
            }
        }

        // This flag is separate from menuExpanded, so the app menu and the design menu open and
        // close independently.
        var menuState by remember { mutableStateOf(false) }
        Text("Design")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { menuState = true }) { Text(c.design) }
            DropdownMenu(expanded = menuState, onDismissRequest = { menuState = false }) {
                // The button text shows c.design as stored, and choosing an item writes the raw
                // name and closes the menu.
                listOf("TEXT_ONLY", "SQUARE", "CIRCLE").forEach { d -> DropdownMenuItem(text = { Text(d) }, onClick = { vm.updateActiveContent { t, _ -> t to c.copy(design=d) }; menuState=false }) }
            }
        }

        // Background colour is offered only for SQUARE and CIRCLE. Switching to TEXT_ONLY hides
        // the picker but does not clear backgroundColor, so the value returns if a shaped design
        // is chosen again.
        if (c.design == "SQUARE" || c.design == "CIRCLE") {
            Text("Background Color")
            ColorPickerRow(
                current = c.backgroundColor?.let { Color(it.toInt()) },
                onChange = { newColor -> vm.updateActiveContent { t, _ -> t to c.copy(backgroundColor = newColor?.toArgb()?.toLong()) } },
                showTransparentOption = true
            )
        }
    }
}

@Composable
fun AppWidgetSettings(
    c: ElementConfig.AppWidget,
    pickWidget: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // UNBOUND_ID marks a widget with nothing bound. Both branches call the same pickWidget
        // callback; only the button label differs, and the bound branch also shows the id and
        // package.
        if (c.appWidgetId == AppWidgetConfig.UNBOUND_ID) {
            Button(onClick = pickWidget) {
                Text("Select System Widget")
            }
        } else {
            Text("Bound Widget ID: ${c.appWidgetId}")
            Text("Package: ${c.providerPackage}")
            Button(onClick = pickWidget) {
                Text("Change Widget")
            }
        }
    }
}

@Composable
fun StatusIconSettings(c: ElementConfig.StatusIcon, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Color")
        // The arguments are passed positionally as the current colour and the change handler, with
        // the same Long-to-Color conversion and null-clears rule as the app button.
        ColorPickerRow(
            c.color?.let { Color(it.toInt()) },
            { color: Color? ->
                vm.updateActiveContent { type, _ ->
                    type to c.copy(color = color?.toArgb()?.toLong())
                }
            }
        )
        Text("Size: ${c.size}")
        // The size follows the same truncating float-to-int conversion as the icon size, here
        // within 8 to 128.
        Slider(
            value = c.size.toFloat(),
            onValueChange = {
                vm.updateActiveContent { type, _ -> type to c.copy(size = it.toInt()) }
            },
            valueRange = 8f..128f
        )
    }
}
