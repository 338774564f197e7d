/*
 * Builds the editor for an ordered list of actions and the dialog that picks a new one.
 * ActionListEditor shows each action as a card with move and remove buttons, and opens
 * ActionPickerDialog, which keeps the search text, the category filter and the open groups and
 * passes them on to ActionPickerDialogCardContent. That content lists the matching action keys
 * through actionGroups and, once a key is chosen, shows ActionForm for it. Each form keeps its
 * inputs as remembered text or flag states, turns them into an Action only when its button is
 * clicked, and hands the action back through onActionAdded, which appends it and closes the
 * dialog. The list is never changed in place: every edit builds a new list and passes it to
 * onUpdate, so the caller owns the list and must pass the new one back in.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.canbus.CanbusConstants
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import androidx.compose.ui.text.input.KeyboardType
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableApps
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableMediaPlayers
import java.util.Locale

/**
 * Holds no copy of the list. Each handler builds a new list from the `actions` it was composed
 * with and calls onUpdate, so an edit only shows once the caller recomposes with that list. Its
 * only local state is whether the picker is open.
 */
@Composable
fun ActionListEditor(
    actions: List<Action>,
    mediaSources: List<MediaSource>,
    onUpdate: (List<Action>) -> Unit
) {
    // Remembered so the open picker survives recomposition. It is cleared by a dismiss and after
    // an action has been added.
    var showPicker by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each card captures its own index i, and its buttons work on that index against the same
        // `actions` snapshot.
        actions.forEachIndexed { i, action ->
            Card {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // The card title is the runtime class name of the action. The line below
                        // it is whatever the action's toString returns.
                        Text(
                            action.javaClass.simpleName,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            action.toString(),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Move up/down/remove
                    IconButton(
                        onClick = {
                            if (i > 0) {
                                // removeAt(i) runs first, as the argument, and the removed item is
                                // then inserted at i - 1, which swaps it with the one before.
                                // Example: [A, B, C] with i = 2 takes out C, leaving [A, B], then
                                // inserts it at 1, giving [A, C, B].
                                val newList = actions.toMutableList().apply {
                                    add(i - 1, removeAt(i))
                                }
                                onUpdate(newList)
                            }
                        },
                        enabled = i > 0
                    ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move Up") }
                    // Down: for the last card the button is disabled and the click also checks the
                    // bound.
                    IconButton(
                        onClick = {
                            if (i < actions.size - 1) {
                                // Same swap towards the end. Example: [A, B, C] with i = 0 takes
                                // out A, leaving [B, C], then inserts it at 1, giving [B, A, C].
                                val newList = actions.toMutableList().apply {
                                    add(i + 1, removeAt(i))
                                }
                                onUpdate(newList)
                            }
                        },
                        enabled = i < actions.size - 1
                    ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move Down") }
                    // Filters by position rather than by equality, so when two equal actions are
                    // in the list only the one at i is removed.
                    IconButton(
                        onClick = { onUpdate(actions.filterIndexed { idx, _ -> idx != i }) }
                    ) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
                }
            }
        }
        // Only opens the picker. Nothing is added until a form inside the dialog confirms an
        // action.
        Button(
            onClick = { showPicker = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("+ Add Action")
        }
    }

    // The dialog is only in the composition while showPicker is true. Its remembered search,
    // category and open-group state is dropped when it closes, so the next opening starts fresh.
    if (showPicker) {
        // A confirmed action is appended to the end of the list, and the picker then closes.
        ActionPickerDialog(
            mediaSources = mediaSources,
            onDismiss = { showPicker = false },
            onActionAdded = { action ->
                onUpdate(actions + action)
                showPicker = false
            }
        )
    }
}

// Handlers that move, remove and add actions in the action list, and the action picker
// dialog with its search and category state. Members used here that are declared in
// other parts of this file:
//   private fun setVisible(state: MutableState<Boolean>, visible: Boolean)
//   @Composable fun ColumnScope.ActionPickerDialogCardContent(searchQuery: MutableState<String>, selectedCategory: MutableState<String?>, categories: Map<String, List<String>>, expanded: SnapshotStateMap<String, Boolean>, onActionAdded: (Action) -> Unit, mediaSources: List<MediaSource>, onDismiss: () -> Unit)

@Composable
fun ActionPickerDialog(
    mediaSources: List<MediaSource>,
    onDismiss: () -> Unit,
    onActionAdded: (Action) -> Unit
) {
    // Kept as a MutableState so that the card content and actionGroups can read and write it. The
    // delegated value below is read only to key the effect.
    val searchQueryState = remember { mutableStateOf("") }
    val searchQuery by searchQueryState
    // null stands for the "All" chip, meaning no category filter.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // Holds entries only for groups the user toggled or that a search opened. A missing key lets
    // actionGroups decide from whether the search is blank.
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }

    // Rebuilt on each recomposition. mapOf keeps insertion order, so this order sets the order of
    // the chips and of the groups. The strings are the keys that ActionForm's when matches; a key
    // with no branch there shows the "No settings" text.
    val categories = mapOf(
        "Navigation" to listOf("switch_page", "switch_layout", "open_screen"),
        "System" to listOf("open_app", "toggle_mqtt", "toggle_navi_voice", "reset_obd_peaks", "update_element", "open_engineer_shell", "toggle_fullscreen"),
        "Media" to listOf("media_control", "switch_media_source", "play_radio", "play_tv", "play_video", "play_music", "open_media_player", "start_voice_control"),
        "Canbus" to listOf("send_canbus_button", "send_canbus_command")
    )

    // While searching, open every category so matches are visible
    LaunchedEffect(searchQuery) {
        // The effect restarts on every change of the search text and stores an explicit true for
        // each group. Those entries stay in the map, so groups opened this way remain open after
        // the search is cleared, until the user toggles them.
        if (searchQuery.isNotBlank()) {
            categories.keys.forEach { expandedGroups[it] = true }
        }
    }

    // A tap outside the dialog or the back gesture calls onDismiss, the same as the Cancel button.
    Dialog(onDismissRequest = onDismiss) {
        // The card fills the width and 90 % of the height the dialog allows, less the padding.
        // This leaves room for the list and a form to share the height.
        Card(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .padding(16.dp), shape = RoundedCornerShape(24.dp)) {
            // Passes the state holders themselves rather than their values, because the content
            // writes the search text, the category and the open groups.
            ActionPickerDialogCardContent(searchQueryState, selectedCategory, categories, expandedGroups, onActionAdded, mediaSources, onDismiss)
        }
    }
}

/**
 * Same swap as the inline Up button. Index 0 is a no-op and the callback is not called. The index
 * must be at most lastIndex, or removeAt throws.
 */
fun moveActionUp(index: Int, actions: List<Action>, onActionsChange: (List<Action>) -> Unit) {
    if (index > 0) {
        // Works on a copy, so the caller's list stays as it was and only the new list goes to the
        // callback.
        val newActions = actions.toMutableList()
        val item = newActions.removeAt(index)
        newActions.add(index - 1, item)
        onActionsChange(newActions)
    }
}

/**
 * lastIndex is size - 1, so the last item is not moved. Example: [A, B, C] with index 1 gives [A,
 * C, B].
 */
fun moveActionDown(index: Int, actions: List<Action>, onActionsChange: (List<Action>) -> Unit) {
    if (index < actions.lastIndex) {
        val newActions = actions.toMutableList()
        val item = newActions.removeAt(index)
        newActions.add(index + 1, item)
        onActionsChange(newActions)
    }
}

/**
 * Has no bounds check. The index must be in 0..lastIndex, or removeAt throws before the callback
 * is called. Note that the list comes before the index here, unlike in the move functions.
 */
fun removeAction(actions: List<Action>, index: Int, onActionsChange: (List<Action>) -> Unit) {
    val newActions = actions.toMutableList()
    newActions.removeAt(index)
    onActionsChange(newActions)
}

/**
 * Shows through the shared setVisible writer.
 */
private fun showEditor(state: MutableState<Boolean>) {
    setVisible(state, true)
}

/**
 * Hides through the shared setVisible writer.
 */
private fun hideEditor(state: MutableState<Boolean>) {
    setVisible(state, false)
}

/**
 * Appends the action to a new list and passes it on. It then hides the editor state, so the
 * callback always runs before the flag goes false.
 */
private fun addAction(
    onActionsChange: (List<Action>) -> Unit,
    actions: List<Action>,
    state: MutableState<Boolean>,
    action: Action
) {
    onActionsChange(actions + action)
    hideEditor(state)
}

// A group is expanded when it was toggled open, or, if never toggled, while a search is active.
fun LazyListScope.actionGroups(
    groups: Map<String, List<String>>,
    expandedGroups: SnapshotStateMap<String, Boolean>,
    searchText: MutableState<String>,
    focusAsAction: MutableState<String>
) {
    // An action matches when its key, with underscores read as spaces, contains the query, also
    // read that way, ignoring case. An action also matches when the group name contains the query,
    // which keeps the whole group. Example: "media_p" becomes "media p" and matches
    // "open_media_player"; "can" matches the group "Canbus", so both of its actions stay. A blank
    // query is contained in every key, so everything stays.
    groups.forEach { (groupName, groupActions) ->
        val filtered = groupActions.filter {
            it.replace("_", " ").contains(actionPickerSearchText(searchText).replace("_", " "), ignoreCase = true) ||
                    groupName.contains(actionPickerSearchText(searchText), ignoreCase = true)
        }

        // A group with no matches gets neither a header nor rows.
        if (filtered.isNotEmpty()) {
            // The header item is keyed by group name, so the LazyColumn keeps its identity while
            // filtering changes. The action rows added below have no keys.
            item(key = groupName) {
                // An explicit entry in the map wins. Without one, the group is open only while the
                // search text is not blank.
                val isExpanded = expandedGroups[groupName] ?: actionPickerSearchText(searchText).isNotBlank()

                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { expandedGroups[groupName] = !isExpanded }
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = groupName,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The count is the number of filtered matches, not the size of the whole
                        // group.
                        Text(
                            text = "${filtered.size} actions",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            // Repeats the header's open-rule while the list content is built, so the rows are
            // added exactly when the header shows the group as open.
            if (expandedGroups[groupName] ?: actionPickerSearchText(searchText).isNotBlank()) {
                items(filtered) { action ->
                    ActionItemRow(action, focusAsAction)
                }
            }
        }
    }
}

/**
 * One row per action key. Both the whole surface and the radio button select the key, so a click
 * anywhere on the row works.
 */
@Composable
private fun ActionItemRow(
    action: String,
    focusAsAction: MutableState<String>
) {
    Surface(
        onClick = { setActionPickerValue(focusAsAction, action) },
        color = Color.Transparent,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // All rows in all groups share a single state, so at most one key shows as selected.
            RadioButton(
                selected = focusAsAction.value == action,
                onClick = { setActionPickerValue(focusAsAction, action) }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = action,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun SearchClearButton(searchText: MutableState<String>) {
    // Sets the search to empty. The card content then drops this button, because the trailing icon
    // is only there while the text is not empty.
    IconButton(onClick = { clearSearch(searchText) }) {
        Icon(Icons.Default.Clear, "Clear")
    }
}

/**
 * Goes through the null path of setActionPickerValue, which stores "" and so closes the form in
 * the card content.
 */
fun resetActionPickerValue(focusAsAction: MutableState<String>) {
    setActionPickerValue(focusAsAction, null)
}

fun clearSearch(searchText: MutableState<String>) {
    setActionPickerSearchText(searchText, "")
}

/**
 * Stores the typed text unchanged. Matching trims nothing and only swaps underscores for spaces.
 */
fun onSearchChanged(searchText: MutableState<String>, newValue: String) {
    setActionPickerSearchText(searchText, newValue)
}

/**
 * Reads the raw title text, with no trimming.
 */
private fun actionPickerPageName(state: MutableState<String>): String = state.value

/**
 * Reads the index as raw text; it is parsed only when the action is built.
 */
private fun actionPickerPageIndex(state: MutableState<String>): String = state.value

/**
 * Stores the title exactly as typed.
 */
fun onPageNameChanged(pageName: MutableState<String>, newValue: String) {
    setActionPickerPageName(pageName, newValue)
}

/**
 * Stores the index text as typed; the number keyboard does not filter what is entered.
 */
fun onPageIndexChanged(pageIndex: MutableState<String>, newValue: String) {
    setActionPickerPageIndex(pageIndex, newValue)
}

// A page index that is not a number falls back to 0.
fun onSwitchPageClick(
    onActionSelected: (Action) -> Unit,
    pageName: MutableState<String>,
    pageIndex: MutableState<String>
) {
    // Example: "2" gives 2; "-1" parses and is passed on as -1; "1.5" or "" give null and so 0.
    val indexInt = actionPickerPageIndex(pageIndex).toIntOrNull()
    // The element title is passed on as typed, even when blank, since this form has no enabled
    // check.
    val action = Action.SwitchPage(actionPickerPageName(pageName), indexInt ?: 0)
    onActionSelected(action)
}

private fun actionPickerLayoutName(state: MutableState<String>): String = state.value

fun onLayoutNameChanged(layoutName: MutableState<String>, newValue: String) {
    setActionPickerLayoutName(layoutName, newValue)
}

/**
 * Passes the layout name unchanged. The form keeps the button disabled while the name is blank.
 */
fun onSwitchLayoutClick(onActionSelected: (Action) -> Unit, layoutName: MutableState<String>) {
    val action = Action.SwitchLayout(actionPickerLayoutName(layoutName))
    onActionSelected(action)
}

private fun actionPickerExtraText(state: MutableState<String>): String = state.value

private fun actionPickerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setActionPickerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets the flag through its private writer.
 */
fun enableActionPickerFlag(flag: MutableState<Boolean>) {
    setActionPickerFlag(flag, true)
}

// Screen picker of the action picker dialog. The map goes from the shown
// label to the screen value; the button shows the label of the chosen
// screen, or the raw value when no entry matches.
@Composable
private fun RowScope.ScreenButtonLabel(screens: Map<String, String>, screen: MutableState<String>) {
    // Reverse lookup from the stored value to its label. Example: "radio_editor" shows "Radio
    // Editor".
    val label = screens.entries.firstOrNull { it.value == readScreen(screen) }?.key ?: readScreen(screen)
    Text(label)
}

private fun closeScreenMenu(expanded: MutableState<Boolean>) {
    // Closes the menu without changing the chosen screen.
    setScreenMenuExpanded(expanded, false)
}

@Composable
private fun ColumnScope.ScreenMenuItems(
    screens: Map<String, String>,
    screen: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // Lists the labels in map order. Choosing one stores its value, not its label, and closes the
    // menu.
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
    // Reads the screen at click time. Because the form starts on a valid value, OpenScreen always
    // gets one of the listed values unless the state was set some other way.
    onPick(Action.OpenScreen(readScreen(screen)))
}

// App picker: each pair holds the app id and its shown label.
private fun openAppMenu(expanded: MutableState<Boolean>) {
    // Opening only sets the flag; the items close it again after a choice.
    setAppMenuExpanded(expanded, true)
}

@Composable
private fun RowScope.AppButtonLabel(apps: List<Pair<String, String>>, app: MutableState<String>) {
    // A blank id shows the placeholder. Otherwise the label is looked up by id, and the raw id is
    // shown if no pair has it. Example: an id missing from the app list is shown as the id itself.
    val label = if (readApp(app).isNotBlank()) {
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
    // Choosing an entry stores the id, the first of the pair, and closes the menu.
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

/**
 * Dismissing leaves the chosen app as it was.
 */
private fun closeAppMenu(expanded: MutableState<Boolean>) {
    setAppMenuExpanded(expanded, false)
}

private fun confirmApp(onPick: (Action) -> Unit, app: MutableState<String>) {
    // The form disables this button while the id is blank, so OpenApp is only built with a chosen
    // id.
    onPick(Action.OpenApp(readApp(app)))
}

// Media source picker
private fun openSourceMenu(expanded: MutableState<Boolean>) {
    // Opening only sets the flag; each item closes it after storing its id.
    setSourceMenuExpanded(expanded, true)
}

@Composable
private fun RowScope.SourceButtonLabel(sources: List<MediaSource>, sourceId: MutableState<String>) {
    // Text is the stored source id, and it is blank when the source list was empty when the form
    // started.
    val label = sources.firstOrNull { it.id == readSourceId(sourceId) }?.id ?: readSourceId(sourceId)
    Text(label)
}

private fun closeSourceMenu(expanded: MutableState<Boolean>) {
    setSourceMenuExpanded(expanded, false)
}

private fun readApp(state: MutableState<String>): String = state.value

/**
 * Read by the DropdownMenu's expanded parameter.
 */
private fun isAppMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setAppMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * The stored id of the chosen media source, which switchMediaSource sends.
 */
private fun readSourceId(state: MutableState<String>): String = state.value

private fun readSourceLabel(state: MutableState<String>): String = state.value

private fun isSourceMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSourceMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

// Pieces of the action picker dialog: the CAN bus type button label, the type menu,
// the input handlers and the callbacks that hand the picked action back.

// Shows the name of the selected CAN bus type, or its raw number if the list has no name for it.
@Composable
private fun RowScope.ActionTypeLabel(typeOptions: List<Pair<Int, String>>, selectedType: MutableState<Int>) {
    // Example: with the type at 6 the text is "BC Button"; a type of 3, which is not in the list,
    // shows "Type 3".
    Text(typeOptions.firstOrNull { it.first == selectedType.value }?.second ?: "Type ${selectedType.value}")
}

@Composable
private fun ColumnScope.ActionTypeMenuItems(
    typeOptions: List<Pair<Int, String>>,
    selectedType: MutableState<Int>,
    menuExpanded: MutableState<Boolean>
) {
    // Choosing stores the type number, not its name, and closes the menu.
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
    // Dismissing keeps the chosen type.
    menuExpanded.value = false
}

private fun setCanbusDataFromInput(canbusData: MutableState<String>, input: String) {
    // Stores the raw text; parsing waits until the command is sent.
    canbusData.value = input
}

// Data that is not a valid number is sent as 0.
private fun sendCanbusCommand(
    onActionChanged: (Action) -> Unit,
    selectedType: MutableState<Int>,
    canbusData: MutableState<String>
) {
    // Example: type 6 with data "12" sends (6, 12); data "" or "12a" sends (6, 0). toIntOrNull
    // reads decimal digits only.
    onActionChanged(Action.SendCanbusCommand(selectedType.value, canbusData.value.toIntOrNull() ?: 0))
}

private fun openMediaPlayer(onActionChanged: (Action) -> Unit) {
    // These actions take no input, so the same object is handed on as it is.
    onActionChanged(Action.OpenMediaPlayer)
}

private fun openEngineerShell(onActionChanged: (Action) -> Unit) {
    // Takes no input, so the same object is handed on unchanged.
    onActionChanged(Action.OpenEngineerShell)
}

private fun toggleFullscreen(onActionChanged: (Action) -> Unit) {
    // Takes no input, so the same object is handed on unchanged.
    onActionChanged(Action.ToggleFullscreen)
}

private fun startVoiceControl(onActionChanged: (Action) -> Unit) {
    // Takes no input, so the same object is handed on unchanged.
    onActionChanged(Action.StartVoiceControl)
}

@Composable
private fun ColumnScope.SourceDropdownItems(
    sources: List<MediaSource>,
    sourceId: MutableState<String>,
    menuExpanded: MutableState<Boolean>
) {
    // Lists one entry per media source, shown by its id. Choosing one stores that id and closes
    // the menu.
    sources.forEach { source ->
        DropdownMenuItem(
            text = { Text(source.id) },
            onClick = {
                setSourceId(sourceId, source.id)
                writeSourceMenuExpanded(menuExpanded, false)
            }
        )
    }
}

private fun MutableState<String>.onSourceOptionChange(it: String) {
    // The receiver here is the player-package state. It goes through the source-id writer, which
    // is a plain assignment as well.
    onSourceIdChange(this, it)
}

// A blank option is passed on as no option.
private fun MutableState<String>.switchMediaSource(
    onAction: (Action) -> Unit,
    option: MutableState<String>
) {
    // The receiver is the source-id state. Example: option "" or "  " sends (id, null); option
    // "com.x" sends (id, "com.x").
    onAction(Action.SwitchMediaSource(readSourceId(this), readSourceOption(state = option).ifBlank { null }))
}

private fun MutableState<String>.readElementId(): String = value

/**
 * Stores the element title as typed.
 */
private fun MutableState<String>.onElementIdChange(it: String) {
    setElementId(this, it)
}

private fun MutableState<String>.readElementX(): String = value

private fun MutableState<String>.onElementXChange(it: String) {
    setElementX(this, it)
}

private fun MutableState<String>.readElementY(): String = value

private fun MutableState<String>.onElementYChange(it: String) {
    setElementY(this, it)
}

private fun MutableState<String>.readElementWidth(): String = value

private fun MutableState<String>.onElementWidthChange(it: String) {
    setElementWidth(this, it)
}

private fun MutableState<String>.readElementHeight(): String = value

private fun MutableState<String>.onElementHeightChange(it: String) {
    setElementHeight(this, it)
}

// Values that do not parse as numbers are passed on as null.
private fun MutableState<String>.updateElement(
    onAction: (Action) -> Unit,
    x: MutableState<String>,
    y: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>
) {
    // Example: title "Speed", x "abc", y "", width "320", height "" gives UpdateElement("Speed",
    // null, null, 320.0, null). The title is taken as it is.
    onAction(
        Action.UpdateElement(
            readElementId(),
            x.readElementX().toFloatOrNull(),
            y.readElementY().toFloatOrNull(),
            width.readElementWidth().toFloatOrNull(),
            height.readElementHeight().toFloatOrNull()
        )
    )
}

private fun MutableState<String>.readRadioId(): String = value

private fun MutableState<String>.onRadioIdChange(it: String) {
    setRadioId(this, it)
}

private fun MutableState<String>.playRadio(onAction: (Action) -> Unit) {
    // Station id parsed as a Long. Example: "42" gives 42L; "" or "4.2" give 0L.
    onAction(Action.PlayRadio(readRadioId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readTvId(): String = value

private fun MutableState<String>.onTvIdChange(it: String) {
    setTvId(this, it)
}

private fun MutableState<String>.playTv(onAction: (Action) -> Unit) {
    // Channel id, parsed the same way: text that is not a whole number sends 0L.
    onAction(Action.PlayTv(readTvId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readVideoId(): String = value

private fun MutableState<String>.onVideoIdChange(it: String) {
    setVideoId(this, it)
}

private fun MutableState<String>.playVideo(onAction: (Action) -> Unit) {
    // Video id, parsed the same way: text that is not a whole number sends 0L.
    onAction(Action.PlayVideo(readVideoId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readPlayerId(): String = value

/**
 * Whether a player dropdown is open; read for the menu's expanded parameter.
 */
private fun MutableState<Boolean>.readPickerOpen(): Boolean = value

private fun MutableState<Boolean>.writePickerOpen(it: Boolean) {
    value = it
}

/**
 * Opens the player menu; each item closes it again.
 */
private fun MutableState<Boolean>.showPicker() {
    writePickerOpen(true)
}

private fun MutableState<Boolean>.hidePicker() {
    writePickerOpen(false)
}

@Composable
private fun RowScope.playerLabel(players: List<Pair<String, String>>, pickedPlayerId: MutableState<String>) {
    // Looks up the label by package name. "" and any package not in the list both show "Default
    // Player".
    Text(players.find { it.first == pickedPlayerId.readPlayerId() }?.second ?: "Default Player")
}

@Composable
private fun ColumnScope.PlayerDropdownItems(
    players: List<Pair<String, String>>,
    pickedPlayerId: MutableState<String>,
    pickerOpen: MutableState<Boolean>
) {
    // Fixed first entry: it stores "" through the null path and so chooses the default player.
    DropdownMenuItem(
        text = { Text("Default Player") },
        onClick = {
            setPlayerId(pickedPlayerId, null)
            pickerOpen.hidePicker()
        }
    )
    // Each pair is a package name and its label. Choosing one stores the package and closes the
    // menu.
    players.forEach { (packageName, label) ->
        DropdownMenuItem(
            text = { playerItemLabel(label) },
            onClick = {
                choosePlayer(packageName, pickedPlayerId, pickerOpen)
            }
        )
    }
}

// State accessors used by the picker pieces above. Each form keeps its inputs in MutableStates
// and these are the only writers, so a piece never assigns a state of another form.

private fun setVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Read by the search field, by the clear-button check and by every filter step in actionGroups.
 */
private fun actionPickerSearchText(state: MutableState<String>): String = state.value

private fun setActionPickerSearchText(state: MutableState<String>, value: String) {
    // Plain assignment; the LaunchedEffect in ActionPickerDialog reacts to the change.
    state.value = value
}

// "" stands for "no action chosen", so a null reset clears the choice.
private fun setActionPickerValue(state: MutableState<String>, value: String?) {
    state.value = value ?: ""
}

private fun setActionPickerPageName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setActionPickerPageIndex(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setActionPickerLayoutName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Read both for the button label and when the action is built.
 */
private fun readScreen(state: MutableState<String>): String = state.value

private fun setScreen(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScreenMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun setApp(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSourceId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSourceMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun onSourceIdChange(state: MutableState<String>, value: String) {
    setSourceId(state, value)
}

private fun readSourceOption(state: MutableState<String>): String = state.value

private fun setElementId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setElementX(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setElementY(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setElementWidth(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setElementHeight(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRadioId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTvId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVideoId(state: MutableState<String>, value: String) {
    state.value = value
}

// "" stands for the default player, so the "Default Player" entry stores null as "".
private fun setPlayerId(state: MutableState<String>, value: String?) {
    state.value = value ?: ""
}

@Composable
private fun playerItemLabel(label: String) {
    Text(label)
}

/**
 * Stores the package before closing, so the button label updates as the menu goes away.
 */
private fun choosePlayer(packageName: String, pickedPlayerId: MutableState<String>, pickerOpen: MutableState<Boolean>) {
    setPlayerId(pickedPlayerId, packageName)
    pickerOpen.hidePicker()
}

/**
 * Body of the action picker card: search field, category filter, the grouped action list and,
 * once an action is chosen in the list, its form. The form's button builds the [Action] and hands
 * it to [onActionAdded]. [searchQuery] is the search text, [selectedCategory] the category filter (null = all).
 */
@Composable
fun ColumnScope.ActionPickerDialogCardContent(
    searchQuery: MutableState<String>,
    selectedCategory: MutableState<String?>,
    categories: Map<String, List<String>>,
    expanded: SnapshotStateMap<String, Boolean>,
    onActionAdded: (Action) -> Unit,
    mediaSources: List<MediaSource>,
    onDismiss: () -> Unit
) {
    // The action chosen in the list; "" while none is chosen.
    val selectedAction = remember { mutableStateOf("") }
    // The action list and, when shown, the form each take weight 1f. With a form open they split
    // the remaining height equally; without one, the list takes all of it.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Add Action", style = MaterialTheme.typography.headlineSmall)
        // Search field. Every keystroke goes through onSearchChanged, which refilters the list
        // and, while the text is not blank, opens every group.
        OutlinedTextField(
            value = actionPickerSearchText(searchQuery),
            onValueChange = { onSearchChanged(searchQuery, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search actions...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = if (actionPickerSearchText(searchQuery).isNotEmpty()) {
                { SearchClearButton(searchQuery) }
            } else null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Category filter: "All" (null) shows every group.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The "All" chip is selected only while the filter is null.
            FilterChip(selected = selectedCategory.value == null, onClick = { selectedCategory.value = null }, label = { Text("All") })
            // One chip per category, in map order. A click replaces the filter, so only one
            // category is selected at a time.
            categories.keys.forEach { name ->
                FilterChip(selected = selectedCategory.value == name, onClick = { selectedCategory.value = name }, label = { Text(name) })
            }
        }
        // With a category selected, only its entry is kept. Example: "Media" leaves a one-entry
        // map, and the search still filters inside it. null keeps every group.
        val groups = selectedCategory.value?.let { name -> categories.filterKeys { it == name } } ?: categories
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The selected-action state doubles as the focus state here, so clicking a row both
            // marks it and opens its form below.
            actionGroups(groups, expanded, searchQuery, selectedAction)
        }
        // The form only shows while a key is chosen; "" means none.
        if (selectedAction.value.isNotEmpty()) {
            HorizontalDivider()
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Example: "switch_media_source" shows "Switch media source", since only the
                    // first character is uppercased, using Locale.ROOT.
                    Text(
                        selectedAction.value.replace("_", " ").replaceFirstChar { it.uppercase(Locale.ROOT) },
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Clearing the key closes the form and also clears the radio mark in the list.
                    IconButton(onClick = { resetActionPickerValue(selectedAction) }) {
                        Icon(Icons.Default.Close, contentDescription = "Close form")
                    }
                }
                // Keyed on the action, so switching to another action starts its form afresh.
                key(selectedAction.value) {
                    // onActionAdded is passed straight through, so a confirmed form goes to the
                    // dialog's caller. In ActionListEditor that appends the action and closes the
                    // dialog.
                    ActionForm(selectedAction.value, mediaSources, onActionAdded)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Closes without adding anything, the same as a dismiss of the dialog.
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}

@Composable
private fun ColumnScope.AddActionButton(label: String = "Add Action", enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.align(Alignment.End)) { Text(label) }
}

// Toggle (null), ON (true) or OFF (false); null lets the executor flip the current value.
@Composable
private fun TriStateChoice(label: String, flag: MutableState<Boolean?>) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The values are compared with ==, so the initial null selects "Toggle". A click stores
        // null, true or false.
        listOf(null to "Toggle", true to "ON", false to "OFF").forEach { (value, text) ->
            RadioButton(selected = flag.value == value, onClick = { flag.value = value })
            Text(text)
            Spacer(Modifier.width(8.dp))
        }
    }
}

@Composable
private fun NumberField(value: String, label: String, modifier: Modifier = Modifier.fillMaxWidth(), onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/** The form of one action; every value starts from a default so the button always builds an action. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ActionForm(action: String, mediaSources: List<MediaSource>, onActionAdded: (Action) -> Unit) {
    // Each branch remembers its own input states. Because the caller keys this call on the action,
    // those states are created afresh when a different key is chosen. The keys must match the
    // strings in the categories map.
    when (action) {
        "switch_page" -> {
            val pageName = remember { mutableStateOf("") }
            // Starts at "0", so an untouched form sends page 0.
            val pageIndex = remember { mutableStateOf("0") }
            Text("Switch a paged element, found by its title, to another page.")
            OutlinedTextField(value = actionPickerPageName(pageName), onValueChange = { onPageNameChanged(pageName, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Element Title") }, singleLine = true)
            NumberField(actionPickerPageIndex(pageIndex), "Page Index (from 0)") { onPageIndexChanged(pageIndex, it) }
            AddActionButton("Switch Page") { onSwitchPageClick(onActionAdded, pageName, pageIndex) }
        }
        "switch_layout" -> {
            val layoutName = remember { mutableStateOf("") }
            Text("Activate another layout by its name.")
            OutlinedTextField(value = actionPickerLayoutName(layoutName), onValueChange = { onLayoutNameChanged(layoutName, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Layout Name") }, singleLine = true)
            // Disabled while the layout name is blank.
            AddActionButton("Switch Layout", enabled = actionPickerLayoutName(layoutName).isNotBlank()) { onSwitchLayoutClick(onActionAdded, layoutName) }
        }
        "open_screen" -> {
            // Labels to routes, in menu order.
            val screens = mapOf(
                "Settings" to "settings",
                "Radio Editor" to "radio_editor",
                "TV Editor" to "tv_editor",
                "Video Editor" to "video_editor",
                "Vehicle Profiles" to "vehicle_profiles",
                "Color Profiles" to "color_profiles",
                "Layout Management" to "layouts"
            )
            // Starts on "settings", so the button reads "Settings" and is enabled from the start.
            val screen = remember { mutableStateOf("settings") }
            val screenMenu = remember { mutableStateOf(false) }
            Box {
                // Opens the menu; the items and the dismiss close it.
                OutlinedButton(onClick = { setScreenMenuExpanded(screenMenu, true) }, modifier = Modifier.fillMaxWidth()) {
                    ScreenButtonLabel(screens, screen)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = screenMenu.value, onDismissRequest = { closeScreenMenu(screenMenu) }) {
                    ScreenMenuItems(screens, screen, screenMenu)
                }
            }
            AddActionButton("Open Screen") { confirmScreen(onActionAdded, screen) }
        }
        "open_app" -> {
            // Pairs of app id and shown label, as AppButtonLabel and AppMenuItems read them.
            val apps = rememberAvailableApps()
            val app = remember { mutableStateOf("") }
            val appMenu = remember { mutableStateOf(false) }
            Box {
                OutlinedButton(onClick = { openAppMenu(appMenu) }, modifier = Modifier.fillMaxWidth()) {
                    AppButtonLabel(apps, app)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = isAppMenuExpanded(appMenu), onDismissRequest = { closeAppMenu(appMenu) }) {
                    AppMenuItems(apps, app, appMenu)
                }
            }
            // Disabled until an app has been picked from the menu.
            AddActionButton("Open Application", enabled = readApp(app).isNotBlank()) { confirmApp(onActionAdded, app) }
        }
        "toggle_mqtt" -> {
            // Starts as null, so "Toggle" is preselected.
            val flag = remember { mutableStateOf<Boolean?>(null) }
            TriStateChoice("MQTT State", flag)
            // Uses the default "Add Action" label and passes the three-way value as it is.
            AddActionButton { onActionAdded(Action.ToggleMqtt(flag.value)) }
        }
        "toggle_navi_voice" -> {
            val flag = remember { mutableStateOf<Boolean?>(null) }
            TriStateChoice("Voice State", flag)
            // Same three-way choice as MQTT, sent as ToggleNaviVoice.
            AddActionButton { onActionAdded(Action.ToggleNaviVoice(flag.value)) }
        }
        "reset_obd_peaks" -> {
            Text("Resets all peak values (RPM, Speed, Boost, etc.) to current values.")
            // No input; the object is added as it is.
            AddActionButton { onActionAdded(Action.ResetObdPeaks) }
        }
        "update_element" -> {
            // All fields start empty. Only the title is required, and the empty number fields turn
            // into null.
            val elementId = remember { mutableStateOf("") }
            val x = remember { mutableStateOf("") }
            val y = remember { mutableStateOf("") }
            val width = remember { mutableStateOf("") }
            val height = remember { mutableStateOf("") }
            Text("Move or resize another element, found by its title. Blank fields keep their value.")
            OutlinedTextField(value = elementId.readElementId(), onValueChange = { elementId.onElementIdChange(it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Element Title") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NumberField(width.readElementWidth(), "Width", Modifier.weight(1f)) { width.onElementWidthChange(it) }
                NumberField(height.readElementHeight(), "Height", Modifier.weight(1f)) { height.onElementHeightChange(it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NumberField(x.readElementX(), "X", Modifier.weight(1f)) { x.onElementXChange(it) }
                NumberField(y.readElementY(), "Y", Modifier.weight(1f)) { y.onElementYChange(it) }
            }
            // Enabled only while the title is not blank.
            AddActionButton("Update Element", enabled = elementId.readElementId().isNotBlank()) { elementId.updateElement(onActionAdded, x, y, width, height) }
        }
        "open_engineer_shell" -> {
            Text("Opens the native Android system settings and developer options.")
            AddActionButton { openEngineerShell(onActionAdded) }
        }
        "toggle_fullscreen" -> {
            Text("Toggles fullscreen mode for the layout.")
            AddActionButton { toggleFullscreen(onActionAdded) }
        }
        "media_control" -> {
            // PLAY is preselected, so the action always carries one of the commands.
            val command = remember { mutableStateOf("PLAY") }
            // FlowRow wraps the five command chips onto more lines when the width is short.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("PLAY", "PAUSE", "STOP", "NEXT", "PREV").forEach { cmd ->
                    FilterChip(selected = command.value == cmd, onClick = { command.value = cmd }, label = { Text(cmd) })
                }
            }
            // The chosen command string is sent as shown on its chip.
            AddActionButton { onActionAdded(Action.MediaControl(command.value)) }
        }
        "switch_media_source" -> {
            // Starts on the first source's id, or "" when there are none, in which case the button
            // stays disabled.
            val source = remember { mutableStateOf(mediaSources.firstOrNull()?.id ?: "") }
            val sourceMenu = remember { mutableStateOf(false) }
            // The player package, "" for none; only the external-app source uses it.
            val option = remember { mutableStateOf("") }
            val playerMenu = remember { mutableStateOf(false) }
            // Pairs of package name and label, as read by playerLabel and PlayerDropdownItems.
            val players = rememberAvailableMediaPlayers()
            Text("Source", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { openSourceMenu(sourceMenu) }, modifier = Modifier.fillMaxWidth()) {
                    SourceButtonLabel(mediaSources, source)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = isSourceMenuExpanded(sourceMenu), onDismissRequest = { closeSourceMenu(sourceMenu) }) {
                    SourceDropdownItems(mediaSources, source, sourceMenu)
                }
            }
            Text("Player (optional)", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { playerMenu.showPicker() }, modifier = Modifier.fillMaxWidth()) {
                    // The dropdown and the text field below both edit `option`. Picking a player
                    // writes its package into the field, and typing a package that is not in the
                    // list makes the label read "Default Player".
                    playerLabel(players, option)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = playerMenu.readPickerOpen(), onDismissRequest = { playerMenu.hidePicker() }) {
                    PlayerDropdownItems(players, option, playerMenu)
                }
            }
            // Free-text entry of the same player package that the dropdown sets.
            OutlinedTextField(value = readSourceOption(option), onValueChange = { option.onSourceOptionChange(it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Player Package (optional)") }, singleLine = true)
            // Enabled only while a source id is set.
            AddActionButton("Switch Source", enabled = readSourceId(source).isNotBlank()) { source.switchMediaSource(onActionAdded, option) }
        }
        "play_radio" -> {
            val radioId = remember { mutableStateOf("") }
            // Raw station-id text; playRadio parses it.
            NumberField(radioId.readRadioId(), "Station ID") { radioId.onRadioIdChange(it) }
            AddActionButton("Play Radio") { radioId.playRadio(onActionAdded) }
        }
        "play_tv" -> {
            val tvId = remember { mutableStateOf("") }
            NumberField(tvId.readTvId(), "Channel ID") { tvId.onTvIdChange(it) }
            AddActionButton("Play TV") { tvId.playTv(onActionAdded) }
        }
        "play_video" -> {
            val videoId = remember { mutableStateOf("") }
            NumberField(videoId.readVideoId(), "Video ID") { videoId.onVideoIdChange(it) }
            AddActionButton("Play Video") { videoId.playVideo(onActionAdded) }
        }
        "play_music" -> {
            // Same player list and dropdown as the media source form, here with no free-text
            // field.
            val players = rememberAvailableMediaPlayers()
            val player = remember { mutableStateOf("") }
            val playerMenu = remember { mutableStateOf(false) }
            Text("Select Player", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { playerMenu.showPicker() }, modifier = Modifier.fillMaxWidth()) {
                    // The label reads "Default Player" until a listed player is chosen.
                    playerLabel(players, player)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = playerMenu.readPickerOpen(), onDismissRequest = { playerMenu.hidePicker() }) {
                    PlayerDropdownItems(players, player, playerMenu)
                }
            }
            // "Default Player" is sent as no package, so the preferred player is used.
            AddActionButton("Play Music") { onActionAdded(Action.PlayMusic(player.readPlayerId().ifBlank { null })) }
        }
        "open_media_player" -> {
            // No input; the object is added as it is.
            Text("Opens the main media player screen.")
            AddActionButton { openMediaPlayer(onActionAdded) }
        }
        "start_voice_control" -> {
            Text("Starts the internal DriveHub voice control (PROTOTYPE).")
            AddActionButton { startVoiceControl(onActionAdded) }
        }
        "send_canbus_button" -> {
            // Button codes 1..16; only the number is sent, the name is the menu label.
            val buttons = listOf(
                CanbusConstants.BC_BTN_OK to "OK", CanbusConstants.BC_BTN_SETTING to "Setting", CanbusConstants.BC_BTN_BC to "BC", CanbusConstants.BC_BTN_LEFT to "Left", CanbusConstants.BC_BTN_RIGHT to "Right", CanbusConstants.BC_BTN_FM_AM to "FM/AM", CanbusConstants.BC_BTN_CD_MP3 to "CD/MP3",
                CanbusConstants.BC_BTN_PRESET_1 to "Preset 1", CanbusConstants.BC_BTN_PRESET_2 to "Preset 2", CanbusConstants.BC_BTN_PRESET_3 to "Preset 3", CanbusConstants.BC_BTN_PRESET_4 to "Preset 4", CanbusConstants.BC_BTN_PRESET_5 to "Preset 5",
                CanbusConstants.BC_BTN_PRESET_6 to "Preset 6", CanbusConstants.BC_BTN_PRESET_7 to "Preset 7", CanbusConstants.BC_BTN_PRESET_8 to "Preset 8", CanbusConstants.BC_BTN_PRESET_9 to "Preset 9"
            )
            // Starts on the OK button code, so the action can be sent without opening the menu.
            val code = remember { mutableStateOf(CanbusConstants.BC_BTN_OK) }
            val codeMenu = remember { mutableStateOf(false) }
            Text("Select Button", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { codeMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    // Shows the name of the chosen code, or "Code n" when no entry has that
                    // number.
                    Text(buttons.firstOrNull { it.first == code.value }?.second ?: "Code ${code.value}")
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = codeMenu.value, onDismissRequest = { codeMenu.value = false }) {
                    // Choosing stores the code number and closes the menu.
                    buttons.forEach { (id, name) ->
                        DropdownMenuItem(text = { Text(name) }, onClick = { code.value = id; codeMenu.value = false })
                    }
                }
            }
            // Only the int code is sent.
            AddActionButton("Send Button Command") { onActionAdded(Action.SendBcButton(code.value)) }
        }
        "send_canbus_command" -> {
            // The two command types the menu offers, each as a type number and its shown name.
            val typeOptions = listOf(0 to "Display Text (Opel)", 6 to "BC Button")
            // Starts on 6, the entry named "BC Button".
            val selectedType = remember { mutableStateOf(6) }
            // Starts as "0", so an untouched form sends 0 as the value.
            val canbusData = remember { mutableStateOf("0") }
            val typeMenu = remember { mutableStateOf(false) }
            Text("Select CmdType", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { typeMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    ActionTypeLabel(typeOptions, selectedType)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = typeMenu.value, onDismissRequest = { collapseTypeMenu(typeMenu) }) {
                    ActionTypeMenuItems(typeOptions, selectedType, typeMenu)
                }
            }
            // Stores the raw text; sendCanbusCommand parses it when the button is clicked.
            NumberField(canbusData.value, "Command Value") { setCanbusDataFromInput(canbusData, it) }
            AddActionButton("Send CAN Command") { sendCanbusCommand(onActionAdded, selectedType, canbusData) }
        }
        else -> Text("No settings for this action.")
    }
}
