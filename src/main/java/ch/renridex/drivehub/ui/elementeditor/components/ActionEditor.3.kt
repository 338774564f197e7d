/*
 * Shows a modal dialog for adding an action to a UI element, and hands the caller a single text
 * command that encodes the action and its parameters. Two pieces of state drive it: a search query
 * that filters a fixed list of action keys, and the selected key. While no key is selected, the
 * dialog shows a list of ActionSelectItem cards. Tapping a card stores its key and swaps the list
 * for that key's sub-form. Each sub-form keeps its own remembered inputs and calls onSelect with a
 * string of the form "key" or "key:arg[:arg...]". The dialog does not close itself after onSelect;
 * that is left to the caller, while Cancel, the back key or an outside tap go through onDismiss.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ch.renridex.drivehub.R
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableApps
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableMediaPlayers
import java.util.Locale

/**
 * Builds and reports action strings for an element editor. currentElement is null when adding an
 * action to a new element; otherwise its existing actions are checked to flag keys that are
 * already configured. mediaSources fills the switch_media_source picker. The opt-in is needed
 * because FlowRow, used by the media_control form, is marked as an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActionPickerDialog(
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    presetRadios: List<Pair<String, Pair<String, String>>>,
    manualRadios: MutableList<Pair<String, Pair<String, String>>>,
    currentElement: UiElement?,
    mediaSources: List<MediaSource>
) {
    // Keys in display order. Filtering keeps this order. Each key here has a matching branch in
    // the when block below and an explicit title in ActionSelectItem. A key added here without a
    // when branch would open a form with only the header and divider, and no button to confirm it.
    val actions = listOf(
        "play_radio", "update_element", "play_music", "play_tv", "play_video", "switch_layout", "switch_page",
        "media_control", "open_media_player", "open_app", "open_screen", "open_engineer_shell",
        "toggle_mqtt", "start_voice_control", "send_canbus_button", "send_canbus_command",
        "switch_media_source", "toggle_navi_voice", "toggle_fullscreen", "reset_obd_peaks"
    )

    // Remembered across recompositions and not cleared when going back from a form, so the
    // filtered list looks the same as it did before the form was opened.
    var searchQuery by remember { mutableStateOf("") }
    // null means the list is shown; any non-null value shows the sub-form for that key instead.
    var selectedAction by remember { mutableStateOf<String?>(null) }

    // Case-insensitive substring match against the raw key, not the displayed title. For example,
    // "tog" keeps toggle_mqtt, toggle_navi_voice and toggle_fullscreen, while "radio station"
    // matches nothing because the key uses an underscore. An empty query matches every key, since
    // contains("") is true.
    val filteredActions = actions.filter { it.contains(searchQuery, ignoreCase = true) }

    // onDismissRequest fires on the back key or a tap outside the card, under the dialog's default
    // properties.
    Dialog(onDismissRequest = onDismiss) {
        // A fixed 95% height gives the weighted Box below a bounded space to fill, so switching
        // between the list and a form does not resize the dialog.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.95f),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Add Action", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 16.dp))

                // The trailing clear icon is only composed while the query is non-empty; clearing
                // it restores the full list.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text("Search actions...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = if (searchQuery.isNotEmpty()) {
                        { IconButton(onClick = { searchQuery = "" }) { Icon(Icons.Default.Close, null) } }
                    } else null,
                    shape = RoundedCornerShape(12.dp)
                )

                // weight(1f) lets the list or form take all the space left between the search
                // field and the Cancel row, so Cancel stays visible however long the content is.
                Box(modifier = Modifier.weight(1f)) {
                    // Only one of the list and the form is composed at a time, chosen by whether a
                    // key is selected.
                    if (selectedAction == null) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            items(filteredActions) { action ->
                                val isAddMode = currentElement == null
                                // An existing action counts as the same key when its text before
                                // the first colon equals the key. For example, "play_radio:5"
                                // matches play_radio, and a value with no colon is compared as a
                                // whole.
                                val wouldUpdate = !isAddMode && currentElement?.actions?.any { it.substringBefore(":") == action } == true
                                // Tapping a card only selects the key; nothing is reported to
                                // onSelect until the form's own button is pressed.
                                ActionSelectItem(action, wouldUpdate, isAddMode) {
                                    selectedAction = action
                                }
                            }
                        }
                    } else {
                        // Vertical scrolling is needed because the taller forms, such as
                        // update_element with five fields, can exceed the height the weighted Box
                        // gives them.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Going back clears the selection. The form's remembered inputs
                                // live inside the when branch and leave composition with it, so
                                // opening the same action again starts from its defaults.
                                IconButton(onClick = { selectedAction = null }) {
                                    Icon(Icons.Default.Close, null)
                                }
                                // Builds the header from the key: underscores become spaces and
                                // only the first character is uppercased, so send_canbus_button
                                // reads "Send canbus button". The !! is used because a delegated
                                // var cannot be smart-cast; this branch only runs after the null
                                // check above.
                                Text(
                                    text = selectedAction!!.replace("_", " ").replaceFirstChar { it.uppercase(Locale.ROOT) },
                                    style = MaterialTheme.typography.titleLarge
                                )
                            }
                            HorizontalDivider()

                            // Inject specific sub-forms here based on `selectedAction`
                            when (selectedAction) {
                                "play_radio" -> {
                                    // Free text. The number keyboard type only hints at the input
                                    // method and does not reject other characters.
                                    var station by remember { mutableStateOf("") }
                                    OutlinedTextField(
                                        value = station,
                                        onValueChange = { station = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Station") },
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                    )
                                    // The station text is appended as typed, for example
                                    // "play_radio:5". An empty field yields "play_radio:".
                                    Button(onClick = { onSelect("play_radio:$station") }, modifier = Modifier.align(Alignment.End)) { Text("Play Radio") }
                                }
                                "play_music" -> {
                                    // Used as a list of (label, package) pairs: the first item is
                                    // shown in the menu and the second is the value that gets
                                    // stored.
                                    val mediaPlayers = rememberAvailableMediaPlayers()
                                    // Holds the chosen package and starts as null, before any
                                    // player is picked.
                                    val selected = remember { mutableStateOf<String?>(null) }
                                    var expanded by remember { mutableStateOf(false) }
                                    
                                    Text("Select Player", style = MaterialTheme.typography.labelLarge)
                                    
                                    Box(modifier = Modifier) {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // Finds the label for the stored package and shows
                                            // "Select Player" while nothing matches.
                                            val currentLabel = mediaPlayers.find { it.second == selected.value }?.first ?: "Select Player"
                                            Text(currentLabel)
                                            // The weighted spacer pushes the dropdown arrow to the
                                            // far edge of the button's content row.
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }
                                        
                                        // The menu is anchored to the surrounding Box, so it opens
                                        // at the button's position.
                                        DropdownMenu(
                                            expanded = expanded,
                                            onDismissRequest = { expanded = false }
                                        ) {
                                            // Each item stores its package and closes the menu in
                                            // the same click.
                                            mediaPlayers.forEach { (label, pkg) ->
                                                DropdownMenuItem(
                                                    text = { Text(label) },
                                                    onClick = {
                                                        selected.value = pkg
                                                        expanded = false
                                                    }
                                                )
                                            }
                                        }
                                    }
                                    
                                    // Reports the chosen package after the colon, for example
                                    // "play_music:" followed by the package name.
                                    Button(
                                        onClick = { onSelect("play_music:${selected.value}") },
                                        modifier = Modifier.align(Alignment.End)
                                    ) { Text("Play Music") }
                                }
                                "play_tv" -> {
                                    // Channel is free text, with the same number-keyboard hint as
                                    // the radio station field.
                                    var channel by remember { mutableStateOf("") }
                                    OutlinedTextField(value = channel, onValueChange = { channel = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Channel") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                                    // Produces, for example, "play_tv:7".
                                    Button(onClick = { onSelect("play_tv:$channel") }, modifier = Modifier.align(Alignment.End)) { Text("Play TV") }
                                }
                                "play_video" -> {
                                    // Free text for a file path or URL, with a URI keyboard hint.
                                    var path by remember { mutableStateOf("") }
                                    OutlinedTextField(value = path, onValueChange = { path = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Path / URL") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                                    // The path is appended unchanged, so any colons inside a URL
                                    // stay in the string after the key's own colon.
                                    Button(onClick = { onSelect("play_video:$path") }, modifier = Modifier.align(Alignment.End)) { Text("Play Video") }
                                }
                                "open_engineer_shell" -> {
                                    Text("Opens the native Android system settings and developer options.")
                                    // Takes no parameters, so the bare key is reported.
                                    Button(onClick = { onSelect("open_engineer_shell") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "start_voice_control" -> {
                                    Text("Starts the internal DriveHub voice control (PROTOTYPE).")
                                    // Takes no parameters, so only the key is sent.
                                    Button(onClick = { onSelect("start_voice_control") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "open_media_player" -> {
                                    Text("Opens the main media player screen.")
                                    // Takes no parameters, so the bare key is reported.
                                    Button(onClick = { onSelect("open_media_player") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "media_control" -> {
                                    // Defaults to PLAY, so the Execute button always has a command
                                    // to send.
                                    var command by remember { mutableStateOf("PLAY") }
                                    val commands = listOf("PLAY", "PAUSE", "STOP", "NEXT", "PREV")
                                    
                                    // FlowRow wraps the chips onto more lines when the dialog is
                                    // too narrow for all five.
                                    FlowRow(
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // Works as a single choice: a chip shows as selected only
                                        // while it equals the stored command, and tapping one
                                        // replaces it.
                                        commands.forEach { cmd ->
                                            FilterChip(
                                                selected = command == cmd,
                                                onClick = { command = cmd },
                                                label = { Text(cmd) }
                                            )
                                        }
                                    }
                                    
                                    // Produces, for example, "media_control:NEXT".
                                    Button(
                                        onClick = { onSelect("media_control:$command") },
                                        modifier = Modifier.align(Alignment.End)
                                    ) { Text("Execute") }
                                }
                                "toggle_mqtt" -> {
                                    val mqttState = remember { mutableStateOf<Boolean?>(null) } // null = toggle, true = on, false = off
                                    // The three radio buttons below set the tri-state value
                                    // described next to it.
                                    Text("MQTT State", style = MaterialTheme.typography.labelLarge)
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        RadioButton(selected = mqttState.value == null, onClick = { mqttState.value = null })
                                        Text("Toggle")
                                        Spacer(Modifier.width(8.dp))
                                        RadioButton(selected = mqttState.value == true, onClick = { mqttState.value = true })
                                        Text("ON")
                                        Spacer(Modifier.width(8.dp))
                                        RadioButton(selected = mqttState.value == false, onClick = { mqttState.value = false })
                                        Text("OFF")
                                    }
                                    // The elvis operator turns the toggle case into an empty
                                    // argument. Toggle gives "toggle_mqtt:" with a trailing colon,
                                    // ON gives "toggle_mqtt:true" and OFF gives
                                    // "toggle_mqtt:false".
                                    Button(onClick = { onSelect("toggle_mqtt:${mqttState.value ?: ""}") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "toggle_navi_voice" -> {
                                    val voiceState = remember { mutableStateOf<Boolean?>(null) } // null = toggle, true = on, false = off
                                    // Same tri-state pattern as the MQTT form, with the same null,
                                    // true and false meanings.
                                    Text("Voice State", style = MaterialTheme.typography.labelLarge)
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        RadioButton(selected = voiceState.value == null, onClick = { voiceState.value = null })
                                        Text("Toggle")
                                        Spacer(Modifier.width(8.dp))
                                        RadioButton(selected = voiceState.value == true, onClick = { voiceState.value = true })
                                        Text("ON")
                                        Spacer(Modifier.width(8.dp))
                                        RadioButton(selected = voiceState.value == false, onClick = { voiceState.value = false })
                                        Text("OFF")
                                    }
                                    // Encoded like toggle_mqtt: "toggle_navi_voice:" for toggle,
                                    // and ":true" or ":false" after the key otherwise.
                                    Button(onClick = { onSelect("toggle_navi_voice:${voiceState.value ?: ""}") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "toggle_fullscreen" -> {
                                    Text("Toggles fullscreen mode for the layout.")
                                    // Takes no parameters, so the bare key is reported.
                                    Button(onClick = { onSelect("toggle_fullscreen") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "reset_obd_peaks" -> {
                                    Text("Resets all peak values (RPM, Speed, Boost, etc.) to current values.")
                                    // Takes no parameters, so the bare key is reported.
                                    Button(onClick = { onSelect("reset_obd_peaks") }, modifier = Modifier.align(Alignment.End)) { Text("Add Action") }
                                }
                                "send_canbus_button" -> {
                                    // Numeric button ids paired with display names. Only the id is
                                    // sent; the name is used just for the menu and the button
                                    // label.
                                    val buttons = listOf(
                                        1 to "OK",
                                        2 to "Setting",
                                        3 to "BC",
                                        4 to "Left",
                                        5 to "Right",
                                        6 to "FM/AM",
                                        7 to "CD/MP3",
                                        8 to "Preset 1",
                                        9 to "Preset 2",
                                        10 to "Preset 3",
                                        11 to "Preset 4",
                                        12 to "Preset 5",
                                        13 to "Preset 6",
                                        14 to "Preset 7",
                                        15 to "Preset 8",
                                        16 to "Preset 9"
                                    )
                                    // Starts at id 1, so a button is selected even if the menu is
                                    // never opened.
                                    val selectedButton = remember { mutableStateOf(1) }
                                    var expanded by remember { mutableStateOf(false) }
                                    Text("Select Button", style = MaterialTheme.typography.labelLarge)
                                    Box {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // Looks up the name for the stored id and falls back
                                            // to the prompt text if no pair matches.
                                            Text(buttons.find { it.first == selectedButton.value }?.second ?: "Select Button")
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }
                                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                            // Each item stores its id and closes the menu.
                                            buttons.forEach { (id, name) ->
                                                DropdownMenuItem(
                                                    text = { Text(name) },
                                                    onClick = { selectedButton.value = id; expanded = false }
                                                )
                                            }
                                        }
                                    }
                                    // The numeric id is sent, not the name. For example, choosing
                                    // "Preset 3" produces "send_canbus_button:10".
                                    Button(onClick = { onSelect("send_canbus_button:${selectedButton.value}") }, modifier = Modifier.align(Alignment.End)) { Text("Send Button Command") }
                                }
                                "send_canbus_command" -> {
                                    // The only command types this form offers, given as numeric
                                    // type ids paired with menu labels.
                                    val cmdTypes = listOf(
                                        0 to "Display Text (Opel)",
                                        6 to "BC Button"
                                    )
                                    // Defaults to type 6 with value "0", so pressing the button
                                    // without changes sends "send_canbus_command:6:0".
                                    val selectedCmdType = remember { mutableStateOf(6) }
                                    val cmdValue = remember { mutableStateOf("0") }
                                    var expanded by remember { mutableStateOf(false) }
                                    
                                    Text("Select CmdType", style = MaterialTheme.typography.labelLarge)
                                    Box {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            Text(cmdTypes.find { it.first == selectedCmdType.value }?.second ?: "Select CmdType")
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }
                                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                            cmdTypes.forEach { (id, name) ->
                                                DropdownMenuItem(
                                                    text = { Text(name) },
                                                    onClick = { selectedCmdType.value = id; expanded = false }
                                                )
                                            }
                                        }
                                    }
                                    // The value is passed on as typed, without parsing; the number
                                    // keyboard is only an input hint.
                                    OutlinedTextField(
                                        value = cmdValue.value,
                                        onValueChange = { cmdValue.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Command Value (Hex/Int)") },
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                    )
                                    // Encodes two parameters: the type id, then the value. For
                                    // example, type 0 with value "1A" gives
                                    // "send_canbus_command:0:1A".
                                    Button(onClick = { onSelect("send_canbus_command:${selectedCmdType.value}:${cmdValue.value}") }, modifier = Modifier.align(Alignment.End)) { Text("Send CAN Command") }
                                }
                                "switch_media_source" -> {
                                    // Uses the first source's id, or RADIO_SOURCE when
                                    // mediaSources is empty. remember keeps this initial choice
                                    // even if mediaSources changes while the form is open.
                                    val source = remember { mutableStateOf(mediaSources.firstOrNull()?.id ?: "RADIO_SOURCE") }
                                    var channel by remember { mutableStateOf("") }
                                    var expanded by remember { mutableStateOf(false) }
                                    
                                    Text("Source", style = MaterialTheme.typography.labelLarge)
                                    Box {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // Shows the matching source's label. If no source has
                                            // the stored id, the id itself is shown with
                                            // underscores turned into spaces and uppercased, so
                                            // RADIO_SOURCE reads "RADIO SOURCE".
                                            val label = mediaSources.find { it.id == source.value }?.label ?: source.value.replace("_", " ").uppercase()
                                            Text(label)
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }
                                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                            // With an empty mediaSources the menu has no items and
                                            // the fallback id stays selected.
                                            mediaSources.forEach { src ->
                                                DropdownMenuItem(
                                                    text = { Text(src.label) },
                                                    onClick = { source.value = src.id; expanded = false }
                                                )
                                            }
                                        }
                                    }
                                    OutlinedTextField(value = channel, onValueChange = { channel = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Channel (Optional)") })
                                    // The channel slot is always emitted, even when empty. For
                                    // example, "switch_media_source:RADIO_SOURCE:" keeps a
                                    // trailing colon.
                                    Button(onClick = { onSelect("switch_media_source:${source.value}:$channel") }, modifier = Modifier.align(Alignment.End)) { Text("Switch Source") }
                                }
                                "switch_page" -> {
                                    var pageId by remember { mutableStateOf("") }
                                    // Duration starts at "0", so an untouched field still sends a
                                    // value in the second slot.
                                    var duration by remember { mutableStateOf("0") }
                                    OutlinedTextField(value = pageId, onValueChange = { pageId = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Page ID") })
                                    OutlinedTextField(value = duration, onValueChange = { duration = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Duration (s)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                                    // Always emits both slots, for example "switch_page:home:10".
                                    // An empty page id gives "switch_page::0".
                                    Button(onClick = { onSelect("switch_page:$pageId:$duration") }, modifier = Modifier.align(Alignment.End)) { Text("Switch Page") }
                                }
                                "switch_layout" -> {
                                    var layoutId by remember { mutableStateOf("") }
                                    OutlinedTextField(value = layoutId, onValueChange = { layoutId = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Layout ID") })
                                    // Produces "switch_layout:" followed by the typed id; an empty
                                    // field leaves nothing after the colon.
                                    Button(onClick = { onSelect("switch_layout:$layoutId") }, modifier = Modifier.align(Alignment.End)) { Text("Switch Layout") }
                                }
                                "update_element" -> {
                                    // The target id plus four optional geometry fields, all empty
                                    // to start with.
                                    var elementId by remember { mutableStateOf("") }
                                    var updateWidth by remember { mutableStateOf("") }
                                    var updateHeight by remember { mutableStateOf("") }
                                    var updateX by remember { mutableStateOf("") }
                                    var updateY by remember { mutableStateOf("") }

                                    // Labels in this form come from string resources, unlike the
                                    // hard-coded labels in the other forms.
                                    OutlinedTextField(
                                        value = elementId,
                                        onValueChange = { elementId = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text(stringResource(R.string.label_element_id)) }
                                    )
                                    
                                    // Each field has weight 1, so width and height share the row
                                    // equally.
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        OutlinedTextField(
                                            value = updateWidth,
                                            onValueChange = { updateWidth = it },
                                            modifier = Modifier.weight(1f),
                                            label = { Text(stringResource(R.string.label_width)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                        )
                                        OutlinedTextField(
                                            value = updateHeight,
                                            onValueChange = { updateHeight = it },
                                            modifier = Modifier.weight(1f),
                                            label = { Text(stringResource(R.string.label_height)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                        )
                                    }

                                    // Same equal split for the X and Y fields.
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        OutlinedTextField(
                                            value = updateX,
                                            onValueChange = { updateX = it },
                                            modifier = Modifier.weight(1f),
                                            label = { Text(stringResource(R.string.label_x_pos)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                        )
                                        OutlinedTextField(
                                            value = updateY,
                                            onValueChange = { updateY = it },
                                            modifier = Modifier.weight(1f),
                                            label = { Text(stringResource(R.string.label_y_pos)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                        )
                                    }

                                    // All five slots are always emitted, so each value keeps a
                                    // fixed position even when some are empty. For example, id
                                    // "btn1" with only width "200" gives
                                    // "update_element:btn1:200:::".
                                    Button(
                                        onClick = { onSelect("update_element:$elementId:$updateWidth:$updateHeight:$updateX:$updateY") },
                                        modifier = Modifier.align(Alignment.End)
                                    ) { Text(stringResource(R.string.btn_update_element)) }
                                }
                                "open_app" -> {
                                    // Used as (label, package) pairs, like the media player list.
                                    val availableApps = rememberAvailableApps()
                                    // An empty string means no app has been chosen yet.
                                    val selectedPackage = remember { mutableStateOf("") }
                                    var expanded by remember { mutableStateOf(false) }

                                    Box(modifier = Modifier) {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // Prefers the app's label. If the package is not in
                                            // the list, it shows the placeholder when nothing is
                                            // set, or the raw package name otherwise.
                                            val appName = availableApps.find { it.second == selectedPackage.value }?.first
                                                ?: if (selectedPackage.value.isEmpty()) "Select Application" else selectedPackage.value
                                            Text(appName)
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }

                                        DropdownMenu(
                                            expanded = expanded,
                                            onDismissRequest = { expanded = false }
                                        ) {
                                            // Each item stores its package and closes the menu.
                                            availableApps.forEach { (label, pkg) ->
                                                DropdownMenuItem(
                                                    text = { Text(label) },
                                                    onClick = {
                                                        selectedPackage.value = pkg
                                                        expanded = false
                                                    }
                                                )
                                            }
                                        }
                                    }

                                    // Disabled until a non-blank package is chosen, so this button
                                    // never reports "open_app:" with an empty argument.
                                    Button(
                                        onClick = { onSelect("open_app:${selectedPackage.value}") },
                                        modifier = Modifier.align(Alignment.End),
                                        enabled = selectedPackage.value.isNotBlank()
                                    ) { Text("Open Application") }
                                }
                                "open_screen" -> {
                                    // Maps menu labels to route strings. mapOf keeps insertion
                                    // order, so the menu lists pages in the order written here.
                                    val systemPages = mapOf(
                                        "Settings" to "settings",
                                        "Radio Editor" to "radio_editor",
                                        "TV Editor" to "tv_editor",
                                        "Video Editor" to "video_editor",
                                        "Vehicle Profiles" to "vehicle_profiles",
                                        "Color Profiles" to "color_profiles",
                                        "Layout Management" to "layouts"
                                    )
                                    // Starts on the settings route, so the button works without
                                    // opening the menu.
                                    val selectedScreenRoute = remember { mutableStateOf("settings") }
                                    var expanded by remember { mutableStateOf(false) }

                                    Box(modifier = Modifier) {
                                        OutlinedButton(
                                            onClick = { expanded = true },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            // Reverse lookup from the stored route to its label,
                                            // falling back to the route text when no entry
                                            // matches.
                                            val screenName = systemPages.entries.find { it.value == selectedScreenRoute.value }?.key
                                                ?: selectedScreenRoute.value
                                            Text(screenName)
                                            Spacer(Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, null)
                                        }

                                        DropdownMenu(
                                            expanded = expanded,
                                            onDismissRequest = { expanded = false }
                                        ) {
                                            // Each item stores its route, not its label, and
                                            // closes the menu.
                                            systemPages.forEach { (label, route) ->
                                                DropdownMenuItem(
                                                    text = { Text(label) },
                                                    onClick = {
                                                        selectedScreenRoute.value = route
                                                        expanded = false
                                                    }
                                                )
                                            }
                                        }
                                    }

                                    // Sends the route, for example "open_screen:vehicle_profiles".
                                    Button(
                                        onClick = { onSelect("open_screen:${selectedScreenRoute.value}") },
                                        modifier = Modifier.align(Alignment.End)
                                    ) { Text("Open Screen") }
                                }
                            }
                        }
                    }
                }
                
                // Cancel only calls onDismiss and never reports an action.
                Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                }
            }
        }
    }
}

/**
 * Renders one clickable row of the action list, with a fixed title and description looked up from
 * the key. The caller passes in what a tap does; ActionPickerDialog uses it to select the key.
 * wouldUpdate is only consulted for keys that have no description of their own.
 */
@Composable
fun ActionSelectItem(action: String, wouldUpdate: Boolean, isAdd: Boolean, onClick: () -> Unit) {
    // Every key in ActionPickerDialog's list has an explicit title here. The fallback formats any
    // other key by replacing underscores and title-casing the first character, so foo_bar becomes
    // "Foo bar".
    val title = when(action) {
        "play_music" -> "Play Music"
        "play_tv" -> "Play TV"
        "play_video" -> "Play Video"
        "switch_page" -> "Switch Page"
        "switch_layout" -> "Switch Layout"
        "play_radio" -> "Play Radio Station"
        "send_canbus_command" -> "Send CAN Bus Command"
        "send_canbus_button" -> "Send CAN Bus Button"
        "switch_media_source" -> "Switch Media Source"
        "media_control" -> "Media Control"
        "open_media_player" -> "Open Media Player"
        "update_element" -> "Update Selected Element"
        "open_app" -> "Open Application"
        "open_screen" -> "Open Screen"
        "open_engineer_shell" -> "Open Engineer Shell"
        "toggle_mqtt" -> "Toggle MQTT"
        "start_voice_control" -> "Start Voice Control"
        "toggle_navi_voice" -> "Toggle Navi Voice"
        "toggle_fullscreen" -> "Toggle Fullscreen Mode"
        "reset_obd_peaks" -> "Reset OBD Peak Values"
        else -> action.replace("_", " ").replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
    // Every key in ActionPickerDialog's list has its own description. Only a key missing from this
    // when reaches the else branch, where wouldUpdate chooses between the overwrite warning and
    // the generic text.
    val description = when(action) {
        "play_music" -> "Play a music track by title or URI."
        "play_tv" -> "Tune to a TV channel by index."
        "play_video" -> "Play a video by ID or URI."
        "switch_page" -> "Navigate to another page inside the current layout by its name/id. Optionally provide a duration (seconds) after which the app will automatically return to the previous page."
        "switch_layout" -> "Navigate to a different layout by its name/id."
        "play_radio" -> "Tune to a radio station by its preset index (1-12)."
        "send_canbus_command" -> "Send a specific hex command to the Alpine IDA-X305S CAN Bus."
        "send_canbus_button" -> "Press a specific media or hardware button on the steering wheel or head unit via CAN Bus."
        "switch_media_source" -> "Switch the active media source and optionally provide a channel/index."
        "media_control" -> "Control the state of the media player. Options: PLAY, PAUSE, STOP, NEXT, PREVIOUS."
        "open_media_player" -> "Open the global media player selector and player screen to choose the source (Radio, video, music, TV, web...) on the fly."
        "update_element" -> "Update a property of another element on the current blueprint. The element is identified by its key or text label."
        "open_app" -> "Switch to another external application on the screen and keep this one visible as an overlay."
        "open_screen" -> "Open a specific application screen (AppRoute). Select a category to view available pages."
        "open_engineer_shell" -> "Open the native Android system settings and developer options."
        "toggle_mqtt" -> "Toggle the MQTT connection state on or off."
        "start_voice_control" -> "Start the internal DriveHub voice control prototype."
        "toggle_navi_voice" -> "Switch the navigation turn-by-turn voice guidance on or off. Specify ON, OFF or omit to toggle."
        "toggle_fullscreen" -> "Toggle fullscreen mode for the current UI layout."
        "reset_obd_peaks" -> "Reset all OBD peak values (e.g. RPM, Speed, Boost) to current values."
        else -> when {
            wouldUpdate -> "Overwrites the existing configuration for this action."
            else -> "No description for this action."
        }
    }

    // Passing onClick to Card makes the whole card clickable. The container uses the
    // surface-variant colour at half opacity.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        // Stacks the bold title above a smaller description in the on-surface-variant colour.
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
