/*
 * Shows the TV stations that TvRepository emits as an editable list, with dialogs to add, edit and
 * delete channels. TvStationEditorScreen collects the repository's station flow and keeps two
 * pieces of UI state: a flag for the add dialog and the station being edited. TvStationEditDialog
 * is shared by both flows; it holds its own text inputs and hands the three strings back through
 * onConfirm. The screen then writes them to the repository in a coroutine and closes the dialog,
 * and the list changes only when the repository flow emits again.
 */
package ch.renridex.drivehub.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import ch.renridex.drivehub.data.repository.TvRepository
import kotlinx.coroutines.launch

/**
 * Back and the upload action are passed straight to the caller's callbacks; this screen does no
 * navigation or upload work itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvStationEditorScreen(
    tvRepository: TvRepository,
    onBack: () -> Unit,
    onPushToCar: () -> Unit
) {
    // The list is empty until stations first emits and shows only what it emits; nothing here
    // edits the list directly.
    val stations by tvRepository.stations.collectAsState(initial = emptyList())
    // Coroutines launched here are cancelled when the screen leaves composition, so a save or
    // delete still running at that point stops with it.
    val scope = rememberCoroutineScope()
    
    // Drives only the add dialog; editing is signalled separately by a non-null selectedStation.
    var showAddEditDialog by remember { mutableStateOf(false) }
    // Holds the station being edited; null means no edit dialog is shown.
    var selectedStation by remember { mutableStateOf<TvStationEntity?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("TV Playlist") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = onPushToCar) { Icon(Icons.Default.CloudUpload, contentDescription = "Upload M3U") }
                    IconButton(onClick = { showAddEditDialog = true }) { Icon(Icons.Default.Add, contentDescription = "Add Channel") }
                }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // No key is given, so rows are identified by their position in the emitted list.
            items(stations) { station ->
                ListItem(
                    headlineContent = { Text(text = station.name) },
                    supportingContent = { Text(text = station.streamUrl) },
                    modifier = Modifier.clickable { selectedStation = station },
                    trailingContent = {
                        Row {
                            // Clicking the edit icon does the same as clicking the row: both
                            // select the station for editing.
                            IconButton(onClick = { selectedStation = station }) {
                                Icon(Icons.Default.Edit, contentDescription = "Edit")
                            }
                            // The delete runs right away with no confirmation, and the row stays
                            // until the repository emits a list without it.
                            IconButton(onClick = {
                                scope.launch {
                                    tvRepository.deleteStation(station)
                                }
                            }) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Red)
                            }
                        }
                    }
                )
            }
        }
    }

    // Dialog for Adding
    if (showAddEditDialog) {
        // Called with no initial values, so all three fields start empty and the title reads "Add
        // Channel".
        TvStationEditDialog(
            onDismiss = { showAddEditDialog = false },
            onConfirm = { name, url, icon ->
                scope.launch {
                    // The repository builds the entity from the three inputs and appends it after
                    // the highest order index.
                    tvRepository.addStation(
                        name = name,
                        url = url,
                        iconPath = icon
                    )
                    // The dialog closes only after addStation returns, not when Save is clicked.
                    showAddEditDialog = false
                }
            }
        )
    }

    // Dialog for Editing
    selectedStation?.let { station ->
        TvStationEditDialog(
            name = station.name,
            streamUrl = station.streamUrl,
            logoPath = station.iconPath ?: "",
            onDismiss = { selectedStation = null },
            onConfirm = { name, url, icon ->
                scope.launch {
                    // copy keeps every other field of the entity, including its identity, and
                    // replaces only name, URL and icon path.
                    tvRepository.updateStation(station.copy(
                        name = name,
                        streamUrl = url,
                        iconPath = icon
                    ))
                    // A station whose iconPath was null was shown with an empty logo field, so
                    // saving it writes "" rather than null.
                    selectedStation = null
                }
            }
        )
    }
}

/**
 * onConfirm passes name, URL and logo path in that order, exactly as typed, with no trimming or
 * validation; empty fields are passed on as empty strings.
 */
@Composable
fun TvStationEditDialog(
    name: String = "",
    streamUrl: String = "",
    logoPath: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // remember has no keys, so the fields are seeded from the parameters only when the dialog
    // enters composition; later changes to name, streamUrl or logoPath do not reset them.
    var inputName by remember { mutableStateOf(name) }
    var inputStreamUrl by remember { mutableStateOf(streamUrl) }
    var inputLogoPath by remember { mutableStateOf(logoPath) }

    // The title depends on the initial name parameter, not on the typed input: editing a station
    // called "News" keeps the "Edit Channel" title even after the field is cleared, while editing
    // a station whose name is "" shows "Add Channel".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(inputName, inputStreamUrl, inputLogoPath) }) {
                // Save does not close the dialog; the caller decides when to hide it.
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and tapping outside both call onDismiss, so they discard the typed input
                // in the same way.
                Text("Cancel")
            }
        },
        title = {
            Text(if (name.isEmpty()) "Add Channel" else "Edit Channel")
        },
        text = {
            Column {
                TextField(
                    value = inputName,
                    onValueChange = { inputName = it },
                    label = { Text("Channel Name") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(8.dp))
                TextField(
                    value = inputStreamUrl,
                    onValueChange = { inputStreamUrl = it },
                    label = { Text("Stream URL") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The value is kept as a plain string; the editor does not check that it is a path
                // or a URL.
                TextField(
                    value = inputLogoPath,
                    onValueChange = { inputLogoPath = it },
                    label = { Text("Logo Path") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}
