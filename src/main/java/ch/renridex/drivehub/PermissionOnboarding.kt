/*
 * Renders a scrollable permission checklist followed by two buttons that hand control back to the
 * caller. Each entry of the given map becomes a row with a check or warning icon and a Granted or
 * Missing label, listed by readable name. The composable holds no state of its own. When the
 * caller passes a changed map, the rows recompose to match, and both buttons only invoke the
 * supplied callbacks.
 */
package ch.renridex.drivehub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.ui.theme.DriveHubTheme

/**
 * Shown by MainActivity until every required permission, the overlay permission included, is
 * granted. [permissionsState] maps each permission name to whether it is granted; the activity
 * refreshes it on every resume, so this screen only reads it.
 */
@Composable
fun PermissionOnboarding(
    permissionsState: Map<String, Boolean>,
    onRequestPermissions: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    DriveHubTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Scroll comes before padding in the modifier chain, so the 32 dp inset scrolls with
            // the content instead of staying pinned to the screen edges. Scrolling also keeps both
            // buttons reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Welcome to DriveHub", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "DriveHub needs the permissions below to show maps, cameras, voice control, " +
                        "Bluetooth OBD data and its overlay. Grant the missing ones to continue.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Column spacing applies on both sides of a spacer, so the gap between the intro
                // text and the first row is 12 + 8 + 12 = 32 dp.
                Spacer(Modifier.height(8.dp))

                // Sorted by label so the list keeps its order while grants come in.
                permissionsState.entries
                    .sortedBy { permissionLabel(it.key) }
                    .forEach { (permission, granted) ->
                        PermissionRow(label = permissionLabel(permission), granted = granted)
                    }

                // The gap above the request button works the same way: 12 + 16 + 12 = 40 dp. An
                // empty map draws no rows, but both buttons still appear.
                Spacer(Modifier.height(16.dp))
                // The button only calls onRequestPermissions; whether a system prompt appears, and
                // for which names, is up to the caller. Its content lambda is read from
                // ComposableSingletons.
                Button(
                    onClick = onRequestPermissions,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.requestPermissionsButtonContent,
                )
                // A permission denied for good can only be granted from the app's system settings.
                OutlinedButton(
                    onClick = onOpenAppSettings,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.openSystemSettingsButtonContent,
                )
            }
        }
    }
}

/**
 * Draws one permission as icon, name and status. The granted flag alone picks the icon, its
 * description, the tint and the status text, so granted rows show in the primary color and missing
 * ones in the error color.
 */
@Composable
private fun PermissionRow(label: String, granted: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = if (granted) Icons.Filled.CheckCircle else Icons.Filled.Warning,
            contentDescription = if (granted) "Granted" else "Missing",
            tint = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the name all the width left after the icon, the spacer and the status
        // text. This pushes the status to the row's end, and long names wrap inside that space.
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(
            if (granted) "Granted" else "Missing",
            style = MaterialTheme.typography.labelLarge,
            color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * A readable name for a permission; unknown names show their last segment, e.g. "FOO" for
 * "android.permission.FOO".
 */
private fun permissionLabel(permission: String): String =
    when (permission) {
        // Exactly eight names get fixed labels. Any other name falls to the else branch, which
        // keeps the text after the final dot; a name containing no dot is shown whole.
        android.Manifest.permission.ACCESS_FINE_LOCATION -> "Precise location"
        android.Manifest.permission.ACCESS_COARSE_LOCATION -> "Approximate location"
        android.Manifest.permission.CAMERA -> "Camera"
        android.Manifest.permission.RECORD_AUDIO -> "Microphone"
        android.Manifest.permission.BLUETOOTH_SCAN -> "Bluetooth scan"
        android.Manifest.permission.BLUETOOTH_CONNECT -> "Bluetooth connect"
        android.Manifest.permission.POST_NOTIFICATIONS -> "Notifications"
        MainActivity.OVERLAY_PERMISSION -> "Display over other apps"
        else -> permission.substringAfterLast('.')
    }
