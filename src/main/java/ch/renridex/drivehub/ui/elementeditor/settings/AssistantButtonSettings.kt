/*
 * Builds the assistant button editor from the shared icon-and-label settings plus a start-mode
 * dropdown. Every change goes through the view model's updateActiveContent as a copy of the config
 * this screen was drawn with. The dropdown's open flag lives only in this composition and is reset
 * when an item is picked or the menu is dismissed.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Edits an assistant button: its icon and label, its voice start mode chosen from a dropdown,
// and, for the ACTION mode, the list of actions.
@Composable
fun AssistantButtonSettings(c: ElementConfig.AssistantButton, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        IconWithLabelSettings(c, vm)
        Spacer(Modifier.height(8.dp))
        
        Text("Voice Assistant / Action Source", style = MaterialTheme.typography.titleSmall)
        var expanded by remember { mutableStateOf(false) }
        // The mode is stored as the chosen string; the button shows whatever c.voiceStartMode
        // holds, even a value not in this list.
        val options = listOf("ACTION", "AUTO_TRY_ALL", "VOICE_COMMAND", "ASSIST", "GEMINI_PACKAGE_LAUNCH", "GOOGLE_PACKAGE_LAUNCH", "CHINA_HU_FYT_VOICE", "CHINA_HU_MS_VOICE", "CHINA_HU_OPEN_VOICE")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text(c.voiceStartMode) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking an item writes the mode and closes the menu in the same click.
                options.forEach { opt -> DropdownMenuItem(text = { Text(opt) }, onClick = { vm.updateActiveContent { t, _ -> t to c.copy(voiceStartMode = opt) }; expanded = false }) }
            }
        }

        // Switching away from ACTION hides the editor but leaves c.actions stored as they were,
        // since only voiceStartMode is copied.
        if (c.voiceStartMode == "ACTION") {
            Text("Actions", style = MaterialTheme.typography.titleMedium)
            val sources by vm.mediaSources.collectAsState(initial = emptyList())
            // The callback is remembered per vm and c, so it is rebuilt whenever a new config
            // arrives and never writes onto an older one.
            ActionListEditor(actions = c.actions, mediaSources = sources, onUpdate = remember(vm, c) { { updated -> vm.updateActiveContent { t, _ -> t to c.copy(actions = updated) } } })
        }
    }
}
