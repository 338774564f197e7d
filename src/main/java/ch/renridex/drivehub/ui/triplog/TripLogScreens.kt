/*
 * Renders the trip log as two Compose screens over TripLogViewModel. The list collects the view
 * model's trip flow and navigates to a detail route that carries the trip id. The detail screen
 * looks that trip up again by id in the same flow. Both screens share private formatters for time,
 * duration, distance and speed, a label/value StatRow and one confirmation dialog. Deletion always
 * goes through that dialog and then deleteTrip. The list also calls selectTrip before navigating,
 * but the detail reads only the id it is given.
 */
package ch.renridex.drivehub.ui.triplog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.TripLog
import ch.renridex.drivehub.ui.navigation.Routes
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Uses the default locale's medium date and short time in the device time zone, and builds a new
 * DateFormat on every call.
 */
private fun formatTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

private fun formatDuration(trip: TripLog): String {
    // A null endTime means the trip is still open, so a text replaces the duration.
    val end = trip.endTime ?: return "in progress"
    // Integer division truncates to whole minutes, and an end before the start clamps to 0; for
    // example 5,430,000 ms gives 90 min.
    val minutes = ((end - trip.startTime) / 60_000L).coerceAtLeast(0)
    // Hours are not capped and minutes are zero-padded: 90 min gives "1 h 30 min" and 1,500 min
    // gives "25 h 00 min". No Locale is passed here, unlike the km helpers.
    return "%d h %02d min".format(minutes / 60, minutes % 60)
}

/**
 * Locale.US fixes the decimal point whatever the device locale, so 12.345f gives "12.3 km".
 */
private fun km(v: Float) = String.format(Locale.US, "%.1f km", v)
/**
 * "%.0f" rounds to whole km/h, so 87.6f gives "88 km/h".
 */
private fun kmh(v: Float) = String.format(Locale.US, "%.0f km/h", v)

/** Lists the recorded trips, newest as the repository orders them; tap opens the detail. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripLogListScreen(vm: TripLogViewModel, navController: NavController) {
    // With emptyList as the initial value, the empty message also shows until the first emission;
    // the detail screen uses null so it can tell loading apart from empty.
    val trips by vm.tripLogs.collectAsState(initial = emptyList())
    // Holds the trip whose delete dialog is open, and null means no dialog. remember keeps it
    // across recompositions but not across configuration changes.
    var toDelete by remember { mutableStateOf<TripLog?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trip Log") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The LazyColumn below is still composed when empty; it just has no rows.
            if (trips.isEmpty()) Text("No trips recorded yet.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by id ties each row's state to its trip when rows are deleted or
                // reordered. Duplicate ids make LazyColumn throw.
                items(trips, key = { it.id }) { trip ->
                    ListItem(
                        modifier = Modifier.clickable {
                            // Selects the trip before navigating, although the detail screen finds
                            // its trip through the id in the route.
                            vm.selectTrip(trip)
                            navController.navigate(Routes.tripLogDetail(trip.id))
                        },
                        headlineContent = { Text(formatTime(trip.startTime)) },
                        supportingContent = {
                            Text("${km(trip.distanceKm)}  ·  avg ${kmh(trip.avgSpeedKmh)}  ·  max ${kmh(trip.maxSpeedKmh)}  ·  ${formatDuration(trip)}")
                        },
                        trailingContent = {
                            IconButton(onClick = { toDelete = trip }) {
                                // Only opens the confirmation; nothing is deleted until the dialog
                                // is confirmed.
                                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    )
                    HorizontalDivider()
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows while toDelete is set. Confirming deletes by
    // id and closes it, and dismissing only closes it.
    toDelete?.let { trip ->
        ConfirmDeleteTrip(trip, onDismiss = { toDelete = null }) {
            vm.deleteTrip(trip.id)
            // The row disappears once the flow emits a list without this trip, not because of this
            // assignment.
            toDelete = null
        }
    }
}

/** Shows the stats of one trip, found by id in the view model's trip list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripLogDetailScreen(tripId: String, viewModel: TripLogViewModel, navController: NavController) {
    // Null until the list first emits; the detail may run in its own view model instance.
    val trips by viewModel.tripLogs.collectAsState(initial = null)
    // Null in two cases, list not loaded yet or id not in the list; the when below tells them
    // apart.
    val trip = trips?.firstOrNull { it.id == tripId }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trip Details") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (trip != null) {
                        // The delete action appears only once the trip is found, so the dialog can
                        // never open for a missing trip.
                        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Order matters: the null check on trips comes first, so a list that has not loaded
            // yet is not reported as "Trip not found."
            when {
                trips == null -> Text("Loading…")
                trip == null -> Text("Trip not found.")
                else -> {
                    StatRow("Start", formatTime(trip.startTime))
                    StatRow("End", trip.endTime?.let { formatTime(it) } ?: "in progress")
                    StatRow("Duration", formatDuration(trip))
                    StatRow("Distance", km(trip.distanceKm))
                    StatRow("Average speed", kmh(trip.avgSpeedKmh))
                    StatRow("Max speed", kmh(trip.maxSpeedKmh))
                    StatRow("Fuel used", String.format(Locale.US, "%.2f L", trip.fuelUsedL))
                    // Guards the division against a zero distance and hides the row when no fuel
                    // was used. For example, 4.5 L over 60 km gives 4.5 × 100 / 60 = 7.5 L/100 km.
                    if (trip.distanceKm > 0f && trip.fuelUsedL > 0f) {
                        StatRow("Consumption", String.format(Locale.US, "%.1f L/100 km", trip.fuelUsedL * 100f / trip.distanceKm))
                    }
                    // Optional readings get a row only when present, so the number of rows varies
                    // per trip.
                    trip.startOdometerKm?.let { StatRow("Odometer start", km(it)) }
                    trip.endOdometerKm?.let { StatRow("Odometer end", km(it)) }
                    trip.startFuelL?.let { StatRow("Fuel at start", String.format(Locale.US, "%.1f L", it)) }
                    trip.endFuelL?.let { StatRow("Fuel at end", String.format(Locale.US, "%.1f L", it)) }
                    StatRow("Driving mode", trip.drivingMode)
                    StatRow("Source", trip.source)
                    // A null or blank note hides the row.
                    trip.note?.takeIf { it.isNotBlank() }?.let { StatRow("Note", it) }
                }
            }
        }
    }

    // The trip check is repeated here because the trip can vanish from the list while the dialog
    // is up, and then the dialog is dropped.
    if (confirmDelete && trip != null) {
        ConfirmDeleteTrip(trip, onDismiss = { confirmDelete = false }) {
            // The flag is cleared first, then the trip is deleted, then the screen pops back
            // without waiting for the list to drop the trip.
            confirmDelete = false
            viewModel.deleteTrip(trip.id)
            navController.popBackStack()
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ConfirmDeleteTrip(trip: TripLog, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A tap outside, back and Cancel all call onDismiss; the text names the trip by its start
    // time.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete Trip") },
        text = { Text("Delete the trip of ${formatTime(trip.startTime)}?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
