/*
 * Two composables draw the editor controls for a map element and a navigation-info element. Each
 * control reads its value from the config snapshot `c` and, on change, calls
 * `vm.updateActiveContent` with a lambda that keeps the first argument `ty` and pairs it with a
 * copy of `c` changing one field. The lambda ignores its second argument, so each edit starts from
 * `c` as it was last passed in. Some sections show only while a gating field has a given value.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun MapSettings(c: ElementConfig.Map, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(value = c.title, onValueChange = { t -> vm.updateActiveContent{ ty, _ -> ty to c.copy(title=t)} }, modifier = Modifier.fillMaxWidth(), label = { Text("Title") })
        Text("Provider")
        Row {
            for (opt in listOf("GOOGLE", "OSM")) {
                // The button for the current provider is disabled, so the greyed button marks the
                // selection. Clicking any other button stores its label string as the provider.
                Button(onClick = { vm.updateActiveContent{ ty, _ -> ty to c.copy(provider=opt)} }, modifier = Modifier.padding(end = 4.dp), enabled = c.provider != opt) { Text(opt) }
            }
        }
        // Map type and theme mode controls appear only for "GOOGLE". Under "OSM" they are hidden,
        // but their stored values stay in the config untouched.
        if (c.provider == "GOOGLE") {
            Text("Map Type")
            // This row scrolls sideways because its four buttons may be wider than the panel.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                for (opt in listOf("NORMAL", "SATELLITE", "TERRAIN", "HYBRID")) {
                    Button(onClick = { vm.updateActiveContent{ ty, _ -> ty to c.copy(mapType=opt)} }, modifier = Modifier.padding(end = 4.dp), enabled = c.mapType != opt) { Text(opt) }
                }
            }
            Text("Theme Mode")
            Row {
                for (opt in listOf("AUTO", "DAY", "NIGHT")) {
                    Button(onClick = { vm.updateActiveContent{ ty, _ -> ty to c.copy(themeMode=opt)} }, modifier = Modifier.padding(end = 4.dp), enabled = c.themeMode != opt) { Text(opt) }
                }
            }
        }
        // `toInt` truncates, so a stored zoom of 14.7 is shown as "Zoom: 14", while the config
        // keeps 14.7.
        Text("Zoom: ${c.zoomLevel.toInt()}")
        // The slider has no steps, so zoom is stored as any float from 1 to 21.
        Slider(value = c.zoomLevel, onValueChange = { f -> vm.updateActiveContent{ ty, _ -> ty to c.copy(zoomLevel=f)} }, valueRange = 1f..21f)
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Traffic"); Switch(checked = c.isTrafficEnabled, onCheckedChange = { z -> vm.updateActiveContent{ ty, _ -> ty to c.copy(isTrafficEnabled=z)} }) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        
        // Overlay Button Settings
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Show Overlay Button")
            Switch(checked = c.showOverlayButton, onCheckedChange = { z -> vm.updateActiveContent{ ty, _ -> ty to c.copy(showOverlayButton=z)} })
        }
        
        // Position sliders and the action editor show only while the overlay button is on.
        // Switching it off leaves the stored position and actions as they were.
        if (c.showOverlayButton) {
            Text("Overlay Button Position", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // X is a fraction from 0 to 1 shown as a truncated percent. For example, 0.257
                // becomes 25.7 and is displayed as "25%".
                Text("X: ${(c.overlayButtonX * 100).toInt()}%")
                Spacer(Modifier.width(8.dp))
                // `weight(1f)` lets the slider take the row width left after the label and spacer.
                Slider(
                    value = c.overlayButtonX, 
                    onValueChange = { f -> vm.updateActiveContent{ ty, _ -> ty to c.copy(overlayButtonX=f)} },
                    valueRange = 0f..1f,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Y: ${(c.overlayButtonY * 100).toInt()}%")
                Spacer(Modifier.width(8.dp))
                Slider(
                    value = c.overlayButtonY, 
                    onValueChange = { f -> vm.updateActiveContent{ ty, _ -> ty to c.copy(overlayButtonY=f)} },
                    valueRange = 0f..1f,
                    modifier = Modifier.weight(1f)
                )
            }
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Overlay Button Actions", style = MaterialTheme.typography.titleMedium)
            // The media source list is collected only while this branch is composed, that is, only
            // while the overlay button is enabled.
            val globalSources by vm.mediaSources.collectAsState()
            // `ActionListEditor` hands back a whole new list, which replaces
            // `overlayButtonActions` in one copy.
            ActionListEditor(
                actions = c.overlayButtonActions,
                mediaSources = globalSources,
                onUpdate = { newList -> vm.updateActiveContent{ ty, _ -> ty to c.copy(overlayButtonActions=newList)} }
            )
        }
    }
}

@Composable
fun NavigationInfoSettings(c: ElementConfig.NavigationInfo, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Next Turn"); Switch(checked = c.showNextTurn, onCheckedChange = { z -> vm.updateActiveContent{ ty, _ -> ty to c.copy(showNextTurn=z)} }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show Distance"); Switch(checked = c.showDistance, onCheckedChange = { z -> vm.updateActiveContent{ ty, _ -> ty to c.copy(showDistance=z)} }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show ETA"); Switch(checked = c.showEta, onCheckedChange = { z -> vm.updateActiveContent{ ty, _ -> ty to c.copy(showEta=z)} }) }
        Text("Font Size: ${c.fontSize}")
        // The float from the slider is truncated to Int, so dragging to 15.9 stores a font size of
        // 15, within 8 to 120.
        Slider(value = c.fontSize.toFloat(), onValueChange = { f -> vm.updateActiveContent{ ty, _ -> ty to c.copy(fontSize=f.toInt())} }, valueRange = 8f..120f)
        Text("Text Color")
        // The colour is stored as a nullable Long. `toArgb` gives an Int and `toLong` sign-extends
        // it, so an opaque colour becomes a negative Long, and `toInt` recovers the same Int. A
        // null pick clears the colour.
        ColorPickerRow(c.textColor?.let { Color(it.toInt()) }, { picked ->
            vm.updateActiveContent { ty, _ -> ty to c.copy(textColor = picked?.toArgb()?.toLong()) }
        })
        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (fam in listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE")) {
                // "DEFAULT" maps to null and the others map to lowercase, for example "SANS"
                // becomes "sans". The enabled check compares with this mapped value, so a null
                // family disables the DEFAULT button.
                val v = if (fam == "DEFAULT") null else fam.lowercase()
                Button(onClick = { vm.updateActiveContent{ ty, _ -> ty to c.copy(fontFamily=v)} }, modifier = Modifier.padding(end = 4.dp), enabled = c.fontFamily != v) { Text(fam, fontSize = 11.sp) }
            }
        }
        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (st in listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC")) {
                // Unlike the font family, the style is stored exactly as its uppercase label, for
                // example "BOLD_ITALIC".
                Button(onClick = { vm.updateActiveContent{ ty, _ -> ty to c.copy(fontStyle=st)} }, modifier = Modifier.padding(end = 4.dp), enabled = c.fontStyle != st) { Text(st, fontSize = 11.sp) }
            }
        }
    }
}
