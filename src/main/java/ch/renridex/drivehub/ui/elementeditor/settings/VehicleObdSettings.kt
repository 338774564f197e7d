/*
 * Builds the editor panel for a vehicle OBD element: a PID picked from a dropdown or typed in,
 * display switches, font sizes, a color profile, a value range and an optional shift color. Every
 * control reads the passed-in config c and sends a copy with one field changed through
 * vm.updateActiveContent. It keeps the element type from the lambda's first argument and ignores
 * the second. Each update copies c as it stood at this composition, so the caller must recompose
 * with the new config before the next edit builds on it. Two remembered flags track whether the
 * parameter menu and the profile menu are open.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.elementeditor.components.FontSizeSlider
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * navController is used only by the profile menu's last entry, which opens the "color_profiles"
 * route.
 */
@Composable
fun VehicleObdSettings(
    c: ElementConfig.VehicleObd,
    vm: ElementEditorViewModel,
    navController: NavController
) {
    // Every child, including each switch row and text field, gets 8 dp of vertical space from its
    // neighbours.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("OBD Parameter", style = MaterialTheme.typography.titleSmall)
        // Held in remember, the flag survives recomposition but resets to closed when this
        // composable leaves the composition. It is separate from the profile menu flag.
        var showParameterMenu by remember { mutableStateOf(false) }
        // A PID typed into the field below may match no entry. In that case the button shows the
        // raw PID instead of a name.
        val parameter = OBDParameter.entries.firstOrNull { it.pid == c.pid }
        
        // Putting the button and its menu in one Box positions the dropdown relative to the
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { showParameterMenu = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text(parameter?.let { "${it.displayName} (${it.pid})" } ?: c.pid) }
            
            // The menu is 80 percent of the available width. Dismissing it by tapping outside only
            // closes it and writes nothing.
            DropdownMenu(
                expanded = showParameterMenu,
                onDismissRequest = { showParameterMenu = false },
                modifier = Modifier.fillMaxWidth(0.8f)
            ) {
                // Entries appear in enum declaration order. Picking one stores only its pid, and
                // the name on the button above is looked up again from that pid on the next
                // recomposition.
                OBDParameter.entries.forEach { param ->
                    DropdownMenuItem(
                        text = { Text("${param.displayName} (${param.pid})") },
                        onClick = {
                            vm.updateActiveContent { type, _ -> type to c.copy(pid = param.pid) }
                            showParameterMenu = false
                        }
                    )
                }
            }
        }
        
        // Free text lets any PID be stored, not just one from OBDParameter.entries.
        OutlinedTextField(value = c.pid, onValueChange = { value -> vm.updateActiveContent { type, _ -> type to c.copy(pid = value) } }, modifier = Modifier.fillMaxWidth(), label = { Text("PID") })
        // An empty field stands for a null label. Typing and then deleting stores an empty string,
        // not null.
        OutlinedTextField(value = c.label ?: "", onValueChange = { value -> vm.updateActiveContent { type, _ -> type to c.copy(label = value) } }, modifier = Modifier.fillMaxWidth(), label = { Text("Label") })
        Text("Widget Type")
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Types are stored as these uppercase strings. If the stored value is outside this
            // list, every button stays enabled, so none looks selected.
            for (type in listOf("ANALOG", "DIGITAL", "CIRCULAR", "BAR", "GEAR")) {
                // Disabling the button for the current type is what marks it as selected.
                Button(onClick = { vm.updateActiveContent { elementType, _ -> elementType to c.copy(widgetType = type) } }, modifier = Modifier.padding(end = 4.dp), enabled = c.widgetType != type) { Text(type) }
            }
        }
        // Each switch writes its boolean as soon as it is toggled. The six rows share this pattern
        // and differ only in the field they copy.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Label"); Switch(checked = c.showLabel, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(showLabel = checked) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Unit"); Switch(checked = c.showUnit, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(showUnit = checked) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Driving Mode"); Switch(checked = c.showDrivingMode, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(showDrivingMode = checked) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Peak Hold"); Switch(checked = c.enablePeakHold, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(enablePeakHold = checked) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Decimals"); Switch(checked = c.showDecimals, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(showDecimals = checked) } }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Overlay Pin"); Switch(checked = c.enableOverlay, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(enableOverlay = checked) } }) }
        
        Text("Font Sizes", style = MaterialTheme.typography.titleSmall)
        // FontSizeSlider gets the current size and a callback. Each size it reports replaces just
        // this one field, and any limits on the size come from FontSizeSlider.
        FontSizeSlider("Value Font Size", c.valueFontSize, { size -> vm.updateActiveContent { type, _ -> type to c.copy(valueFontSize = size) } })
        FontSizeSlider("Unit Font Size", c.unitFontSize, { size -> vm.updateActiveContent { type, _ -> type to c.copy(unitFontSize = size) } })
        // The "Title" slider edits labelFontSize, so the name shown on screen and the field name
        // differ.
        FontSizeSlider("Title Font Size", c.labelFontSize, { size -> vm.updateActiveContent { type, _ -> type to c.copy(labelFontSize = size) } })
        
        Text("Color Profile", style = MaterialTheme.typography.titleSmall)
        // collectAsState with no initial value reads the flow's current value, so allColorProfiles
        // has to be a StateFlow. When a new list arrives, the button name and the menu items
        // follow it.
        val profiles by vm.allColorProfiles.collectAsState()
        var showColorMenu by remember { mutableStateOf(false) }
        // If no loaded profile has this id, DEFAULT is shown. The stored colorProfileId is not
        // changed by this fallback.
        val profile = profiles.find { it.id == c.colorProfileId } ?: ColorProfile.DEFAULT
        
        Box(contentAlignment = Alignment.TopStart) {
            // The button shows the resolved profile's name. This is DEFAULT's name whenever the
            // stored id matches no loaded profile.
            OutlinedButton(
                onClick = { showColorMenu = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text(profile.name) }
            
            DropdownMenu(
                expanded = showColorMenu,
                onDismissRequest = { showColorMenu = false },
                modifier = Modifier.fillMaxWidth(0.8f)
            ) {
                // Only loaded profiles are listed. With an empty list the menu holds just the
                // manage entry, and DEFAULT can be picked here only if it is in profiles.
                profiles.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.name) },
                        onClick = {
                            vm.updateActiveContent { type, _ -> type to c.copy(colorProfileId = item.id) }
                            showColorMenu = false
                        }
                    )
                }
                // The flag is cleared before navigating. If this composable stays in composition,
                // the menu is closed when the user comes back.
                DropdownMenuItem(
                    text = { Text("Manage Color Profiles") },
                    onClick = {
                        showColorMenu = false
                        navController.navigate("color_profiles")
                    }
                )
            }
        }
        
        // toInt() truncates toward zero, so 0.5 to 99.9 is shown as "0 - 99".
        Text("Range: ${c.minValue.toInt()} - ${c.maxValue.toInt()}")
        // Each field has weight(1f), so the two split the row width equally after the 8 dp spacer.
        Row {
            // Text that doesn't parse as a Float, such as "" or "-", is dropped. The field keeps
            // showing the stored value, so it can't be fully cleared. Nothing here keeps min below
            // max.
            OutlinedTextField(value = c.minValue.toString(), onValueChange = { value -> value.toFloatOrNull()?.let { min -> vm.updateActiveContent { type, _ -> type to c.copy(minValue = min) } } }, modifier = Modifier.weight(1f), label = { Text("Min") })
            Spacer(modifier = Modifier.width(8.dp))
            // The same parse rule as Min applies. Text in exponent form such as "1e3" parses and
            // is stored as 1000.0.
            OutlinedTextField(value = c.maxValue.toString(), onValueChange = { value -> value.toFloatOrNull()?.let { max -> vm.updateActiveContent { type, _ -> type to c.copy(maxValue = max) } } }, modifier = Modifier.weight(1f), label = { Text("Max") })
        }
        // Turning this switch on or off shows or hides the shift color picker below on the next
        // recomposition.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Shift Indicator"); Switch(checked = c.enableShiftIndicator, onCheckedChange = { checked -> vm.updateActiveContent { type, _ -> type to c.copy(enableShiftIndicator = checked) } }) }
        
        // When the switch is off, the shift color is hidden but kept in the config, so turning it
        // back on restores it.
        if (c.enableShiftIndicator) {
            // The heading and the picker exist only while the shift indicator is enabled.
            Text("Shift Color")
            // shiftColor holds ARGB as a Long. toArgb().toLong() sign-extends, and toInt() keeps
            // the low 32 bits, so the value round-trips. Opaque red, 0xFFFF0000, is stored as
            // -65536 and read back as the same Int.
            val color = Color(c.shiftColor.toInt())
            // A null pick leaves the stored color unchanged.
            ColorPickerRow(color, { picked ->
                picked?.let { chosen ->
                    vm.updateActiveContent { type, _ -> type to c.copy(shiftColor = chosen.toArgb().toLong()) }
                }
            })
        }
    }
}
