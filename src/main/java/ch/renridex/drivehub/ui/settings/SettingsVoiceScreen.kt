/*
 * Builds the voice-control settings screen from the view model's UI state and sends each change
 * back through the matching view-model setter. The switches and selectors write through as soon as
 * they change. The external-assistant selector only appears while internal voice control is off.
 * The two address fields keep their own local text and write it to the view model only when their
 * save icon is pressed.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsVoiceScreen(vm: SettingsViewModel, navController: NavController) {
    // Collecting the state flow here makes the screen recompose whenever the view model emits a
    // new state, so every control below shows the latest stored value.
    val uiState by vm.uiState.collectAsState()
    val context = LocalContext.current
    // The padding the scaffold hands to its content is applied first, and the list's own 16 dp
    // content padding is added inside it.
    SettingsScaffold(title = "Voice Control", navController = navController) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { SettingsSectionTitle("Voice Control"); SettingsSwitchItem("Use Internal Voice Control", "Use the app's own voice recognition. If disabled, Gemini/Google Assistant is used.", uiState.useInternalVoice, vm::setUseInternalVoice) }
            // This item exists only while useInternalVoice is false, so turning the switch above
            // on removes the selector from the list. The options are plain strings, and the chosen
            // one is passed unchanged to setExternalVoiceMode.
            if (!uiState.useInternalVoice) { item { SettingsSelectItem("External Assistant Mode", "Standard ASSIST often works best for the Popup/Overlay.", listOf("AUTO_TRY_ALL", "ASSIST", "VOICE_COMMAND", "GOOGLE_VOICE_ACTIVITY", "GOOGLE_ASSISTANT_ACTIVITY"), uiState.externalVoiceMode, vm::setExternalVoiceMode) } }
            // Unlike the external mode, this selector is always shown, whichever voice path is
            // active.
            item { SettingsSelectItem("Recognition Mode", "Automatic (DE/EN) or fixed language.", listOf("AUTO", "FIXED_DE", "FIXED_EN"), uiState.voiceRecognitionMode, vm::setVoiceRecognitionMode) }
            item { SettingsSwitchItem("Auto-Return Home", "Return to Launcher after starting playback.", uiState.voiceAutoReturnHome, vm::setVoiceAutoReturnHome) }
            item {
                SettingsSectionTitle("Predefined Addresses")
                // The saved initial value is read only when the field is first composed or
                // restored, so later changes to uiState.voiceHomeAddress do not overwrite what the
                // user is typing. A null stored address starts the field as an empty string.
                var homeAddress by rememberSaveable { mutableStateOf(uiState.voiceHomeAddress ?: "") }
                // Typing only updates the local homeAddress. Pressing the save icon sends the
                // current text to the view model, even when it is empty, so saving an empty field
                // passes "" to setVoiceHomeAddress.
                OutlinedTextField(value = homeAddress, onValueChange = { homeAddress = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Home Address") }, trailingIcon = { IconButton(onClick = { vm.setVoiceHomeAddress(homeAddress) }) { Icon(Icons.Default.Save, "Save") } })
            }
            item {
                // The work address follows the same pattern with its own saveable state, so
                // editing one field never resets the other.
                var workAddress by rememberSaveable { mutableStateOf(uiState.voiceWorkAddress ?: "") }
                OutlinedTextField(value = workAddress, onValueChange = { workAddress = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Work Address") }, trailingIcon = { IconButton(onClick = { vm.setVoiceWorkAddress(workAddress) }) { Icon(Icons.Default.Save, "Save") } })
            }
            // The intent debugger section is currently disabled.
            if (false) {
                item {
                    SettingsSectionTitle("Intent Debugger"); val map = mapOf("YT_PLAY" to "YT Music (Search & Play)", "YT_PLAYLIST" to "YT Music (Playlist)", "MAPS" to "Google Maps (Navigate)", "CALL" to "Phone (Dial)")
                    var debugQuery by rememberSaveable { mutableStateOf("Pink Floyd") }; var selectedMode by rememberSaveable { mutableStateOf("YT_PLAY") }
                    OutlinedTextField(value = debugQuery, onValueChange = { debugQuery = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Search Query") })
                    var expanded by rememberSaveable { mutableStateOf(false) }; Box(contentAlignment = Alignment.TopStart) { OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text(map[selectedMode] ?: selectedMode) }; DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) { map.forEach { (key, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { selectedMode = key; expanded = false }) } } }
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { vm.debugVoiceIntent(debugQuery, selectedMode) }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.BugReport, null); Spacer(Modifier.width(8.dp)); Text("Simulate Assistant Intent") }
                }
            }
        }
    }
}
