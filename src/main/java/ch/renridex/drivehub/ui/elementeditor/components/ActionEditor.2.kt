package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaSource

// Handlers that move, remove and add actions in the action list, and the action picker
// dialog with its search and category state. Members used here that are declared in
// other parts of this file:
//   private fun setVisible(state: MutableState<Boolean>, z: Boolean)
//   @Composable fun ColumnScope.ActionPickerDialogCardContent(state: MutableState<String>, state1: MutableState<String?>, categories: Map<String, List<String>>, expanded: SnapshotStateMap<String, Boolean>, onActionAdded: (Action) -> Unit, mediaSources: List<MediaSource>, onDismiss: () -> Unit)

@Composable
fun ActionPickerDialog(
    mediaSources: List<MediaSource>,
    onDismiss: () -> Unit,
    onActionAdded: (Action) -> Unit
) {
    val searchQueryState = remember { mutableStateOf("") }
    val searchQuery by searchQueryState
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }

    // The search expansion below opens every key of this map, so a category added here is opened
    // during a search without other changes.
    val categories = mapOf(
        "Navigation" to listOf("switch_page", "switch_layout", "open_screen"),
        "System" to listOf("open_app", "toggle_mqtt", "toggle_navi_voice", "reset_obd_peaks", "update_element", "open_engineer_shell", "toggle_fullscreen"),
        "Media" to listOf("media_control", "switch_media_source", "play_radio", "play_tv", "play_video", "play_music", "open_media_player", "start_voice_control"),
        "Canbus" to listOf("send_canbus_button", "send_canbus_command")
    )

    // While searching, open every category so matches are visible
    LaunchedEffect(searchQuery) {
        // A blank or whitespace-only query expands nothing, and clearing the search leaves groups
        // open.
        if (searchQuery.isNotBlank()) {
            categories.keys.forEach { expandedGroups[it] = true }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .padding(16.dp), shape = RoundedCornerShape(24.dp)) {
            ActionPickerDialogCardContent(searchQueryState, selectedCategory, categories, expandedGroups, onActionAdded, mediaSources, onDismiss)
        }
    }
}

/**
 * Index 0 and negative indexes change nothing; an index past lastIndex throws from removeAt.
 * Example: [A, B, C] with index 2 gives [A, C, B].
 */
fun moveActionUp(index: Int, actions: List<Action>, onActionsChange: (List<Action>) -> Unit) {
    if (index > 0) {
        // The caller's list is copied, and the result is reported only through onActionsChange.
        val newActions = actions.toMutableList()
        val item = newActions.removeAt(index)
        newActions.add(index - 1, item)
        onActionsChange(newActions)
    }
}

fun moveActionDown(index: Int, actions: List<Action>, onActionsChange: (List<Action>) -> Unit) {
    // On an empty list lastIndex is -1, so nothing moves; the last item also stays in place.
    if (index < actions.lastIndex) {
        val newActions = actions.toMutableList()
        val item = newActions.removeAt(index)
        newActions.add(index + 1, item)
        onActionsChange(newActions)
    }
}

/**
 * There is no bounds check, so an out-of-range index throws before onActionsChange is called.
 */
fun removeAction(actions: List<Action>, index: Int, onActionsChange: (List<Action>) -> Unit) {
    val newActions = actions.toMutableList()
    newActions.removeAt(index)
    onActionsChange(newActions)
}

private fun showEditor(state: MutableState<Boolean>) {
    setVisible(state, true)
}

private fun hideEditor(state: MutableState<Boolean>) {
    setVisible(state, false)
}

private fun addAction(
    onActionsChange: (List<Action>) -> Unit,
    actions: List<Action>,
    state: MutableState<Boolean>,
    action: Action
) {
    // The action is appended at the end, and duplicates are kept.
    onActionsChange(actions + action)
    hideEditor(state)
}
