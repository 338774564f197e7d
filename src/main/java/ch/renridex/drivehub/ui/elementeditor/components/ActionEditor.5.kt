package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaSource

// Screen picker of the action picker dialog. The map goes from the shown
// label to the screen value; the button shows the label of the chosen
// screen, or the raw value when no entry matches.
@Composable
private fun RowScope.ScreenButtonLabel(screens: Map<String, String>, screen: MutableState<String>) {
    // Reverse lookup from screen value to label. If two labels share a value, the first in map
    // iteration order is shown. A value with no entry is shown raw.
    val label = screens.entries.firstOrNull { it.value == readScreen(screen) }?.key ?: readScreen(screen)
    Text(label)
}

private fun closeScreenMenu(expanded: MutableState<Boolean>) {
    setScreenMenuExpanded(expanded, false)
}

@Composable
private fun ColumnScope.ScreenMenuItems(
    screens: Map<String, String>,
    screen: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // Items follow map iteration order. Choosing one stores its value and closes the menu.
    for ((label, value) in screens) {
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                setScreen(screen, value)
                setScreenMenuExpanded(expanded, false)
            }
        )
    }
}

private fun confirmScreen(onPick: (Action) -> Unit, screen: MutableState<String>) {
    // The stored value is passed even if it matches no entry in the map.
    onPick(Action.OpenScreen(readScreen(screen)))
}

// App picker: each pair holds the app id and its shown label.
private fun openAppMenu(expanded: MutableState<Boolean>) {
    setAppMenuExpanded(expanded, true)
}

@Composable
private fun RowScope.AppButtonLabel(apps: List<Pair<String, String>>, app: MutableState<String>) {
    val label = if (readApp(app).isNotBlank()) {
        // A blank id shows the "Select App" prompt. An id missing from the list is shown raw
        // instead of a label.
        apps.firstOrNull { it.first == readApp(app) }?.second ?: readApp(app)
    } else {
        "Select App"
    }
    Text(label)
}

@Composable
private fun ColumnScope.AppMenuItems(
    apps: List<Pair<String, String>>,
    app: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // The id, not the label, goes into state, and the menu closes on the same click.
    for ((id, label) in apps) {
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                setApp(app, id)
                setAppMenuExpanded(expanded, false)
            }
        )
    }
}

private fun closeAppMenu(expanded: MutableState<Boolean>) {
    setAppMenuExpanded(expanded, false)
}

private fun confirmApp(onPick: (Action) -> Unit, app: MutableState<String>) {
    // The id is passed as read, without the blank check the button label applies.
    onPick(Action.OpenApp(readApp(app)))
}

// Media source picker
private fun openSourceMenu(expanded: MutableState<Boolean>) {
    setSourceMenuExpanded(expanded, true)
}

@Composable
private fun RowScope.SourceButtonLabel(sources: List<MediaSource>, sourceId: MutableState<String>) {
    val label = sources.firstOrNull { it.id == readSourceId(sourceId) }?.id ?: readSourceId(sourceId)
    Text(label)
}

private fun closeSourceMenu(expanded: MutableState<Boolean>) {
    setSourceMenuExpanded(expanded, false)
}

private fun readApp(state: MutableState<String>): String = state.value

private fun isAppMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setAppMenuExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSourceId(state: MutableState<String>): String = state.value

private fun readSourceLabel(state: MutableState<String>): String = state.value

private fun isSourceMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSourceMenuExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
