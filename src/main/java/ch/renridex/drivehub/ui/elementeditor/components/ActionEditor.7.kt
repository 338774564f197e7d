package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.domain.Action

// Pieces of the action picker dialog: the CAN bus type button label, the type menu,
// the input handlers and the callbacks that hand the picked action back.

// Shows the name of the selected CAN bus type, or its raw number if the list has no name for it.
@Composable
private fun RowScope.ActionTypeLabel(typeOptions: List<Pair<Int, String>>, selectedType: MutableState<Int>) {
    // If two options share a number, the first one's name is shown.
    Text(typeOptions.firstOrNull { it.first == selectedType.value }?.second ?: "Type ${selectedType.value}")
}

@Composable
private fun ColumnScope.ActionTypeMenuItems(
    typeOptions: List<Pair<Int, String>>,
    selectedType: MutableState<Int>,
    menuExpanded: MutableState<Boolean>
) {
    // Picking an entry also closes the menu.
    for ((type, name) in typeOptions) {
        DropdownMenuItem(
            text = { Text(name) },
            onClick = {
                selectedType.value = type
                menuExpanded.value = false
            }
        )
    }
}

private fun collapseTypeMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

/**
 * The raw text is kept unparsed, so partial input like "-" stays editable. It is only turned into
 * a number when the command is sent.
 */
private fun setCanbusDataFromInput(canbusData: MutableState<String>, input: String) {
    canbusData.value = input
}

// Data that is not a valid number is sent as 0.
private fun sendCanbusCommand(
    onActionChanged: (Action) -> Unit,
    selectedType: MutableState<Int>,
    canbusData: MutableState<String>
) {
    // Only plain decimal text parses. "0x10", " 5" and values past Int range such as "3000000000"
    // also become 0, so they cannot be told apart from a typed 0.
    onActionChanged(Action.SendCanbusCommand(selectedType.value, canbusData.value.toIntOrNull() ?: 0))
}

private fun openMediaPlayer(onActionChanged: (Action) -> Unit) {
    onActionChanged(Action.OpenMediaPlayer)
}

private fun openEngineerShell(onActionChanged: (Action) -> Unit) {
    onActionChanged(Action.OpenEngineerShell)
}

private fun toggleFullscreen(onActionChanged: (Action) -> Unit) {
    onActionChanged(Action.ToggleFullscreen)
}

private fun startVoiceControl(onActionChanged: (Action) -> Unit) {
    onActionChanged(Action.StartVoiceControl)
}
