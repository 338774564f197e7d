package ch.renridex.drivehub.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import kotlinx.coroutines.launch

/** Edits the station list of the radio country chosen in the settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioStationEditorScreen(
    repository: RadioRepository,
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
    onRadioAction: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val activeListId = settingsRepository.radioCountry.collectAsState(initial = "CH")
    val stationsFlow = remember(activeListId.value) { repository.stationsByList(activeListId.value) }
    // Read once per composition: the row content holds this same list, so the lazy list never counts rows it lacks.
    val stations = stationsFlow.collectAsState(initial = emptyList()).value
    val editingStation = remember { mutableStateOf<RadioStationEntity?>(null) }
    val showResetConfirm = remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }
    val itemContent = RadioStationItemContent(stations, editingStation, scope, repository)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Radio Stations (${activeListId.value})") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = onRadioAction) { Icon(Icons.Default.CloudUpload, contentDescription = "Push to Car") }
                    IconButton(onClick = { showResetConfirm.value = true }) { Icon(Icons.Default.RestartAlt, contentDescription = "Reset to Defaults") }
                    IconButton(onClick = { showAdd = true }) { Icon(Icons.Default.Add, contentDescription = "Add Station") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (stations.isEmpty()) Text("No stations in this list.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = stations.size,
                    key = ItemKeyLookup({ (it as RadioStationEntity).id }, stations),
                    contentType = ItemContentTypeAt(DefaultItemKey, stations),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    if (showAdd) {
        StationEditDialog(
            title = "Add Station",
            iconLabel = "Icon (path or URL)",
            onDismiss = { showAdd = false },
            onConfirm = { name, url, icon ->
                scope.launch {
                    repository.addStation(activeListId.value, name, url, icon.ifBlank { null })
                    showAdd = false
                }
            }
        )
    }
    editingStation.value?.let { station ->
        StationEditDialog(
            title = "Edit Station",
            name = station.name,
            url = station.streamUrl,
            icon = station.iconPath ?: "",
            iconLabel = "Icon (path or URL)",
            onDismiss = { editingStation.value = null },
            onConfirm = { name, url, icon ->
                scope.launch { updateStation(repository, station, name, url, icon, editingStation) }
            }
        )
    }
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            title = { Text("Reset to Defaults") },
            text = { Text("Replace all stations of list ${activeListId.value} with the default stations?") },
            confirmButton = {
                TextButton(onClick = { scope.launch { resetStations(repository, activeListId, showResetConfirm) } }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { showResetConfirm.value = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Name, URL and icon/thumbnail of a station or video. A blank name or URL is refused; the values
 * are passed on trimmed.
 */
@Composable
internal fun StationEditDialog(
    title: String,
    name: String = "",
    url: String = "",
    icon: String = "",
    iconLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    var inputName by remember { mutableStateOf(name) }
    var inputUrl by remember { mutableStateOf(url) }
    var inputIcon by remember { mutableStateOf(icon) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(inputName, { inputName = it; error = null }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(inputUrl, { inputUrl = it; error = null }, label = { Text("Stream URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(inputIcon, { inputIcon = it }, label = { Text(iconLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    inputName.isBlank() -> "Name must not be empty"
                    inputUrl.isBlank() -> "URL must not be empty"
                    else -> null
                }
                if (error == null) onConfirm(inputName.trim(), inputUrl.trim(), inputIcon.trim())
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
