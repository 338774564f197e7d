/*
 * Builds the root settings screen as one scrolling list: permission cards that appear only while
 * some access is missing, the app version, rows that lead into each settings sub-screen, a manual
 * sync button, and license and footer sections. The notification, location and Pro flags come from
 * the view model's uiState flow. The Bluetooth and precise-location checks are read straight from
 * the platform each time the list is rebuilt. System info is refreshed once when the screen first
 * appears and again on every resume. The Plex row changes its target route depending on the Pro
 * flag.
 */
package ch.renridex.drivehub.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import ch.renridex.drivehub.entitlement.ui.ProGatedItem
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsScreen(vm: SettingsViewModel, navController: NavController) {
    // Each new uiState emission recomposes the screen, which recomputes every permission flag
    // below from the fresh state.
    val state by vm.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Refreshes system info on every resume, so the permission cards update after the user comes
    // back from a system settings screen. The observer is removed when the screen leaves the
    // composition or the owner changes, so visits do not stack observers.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.refreshSystemInfo()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition and ignores later
    // recompositions. The resume observer above covers returns from other screens.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        vm.refreshSystemInfo()
    }

    SettingsScaffold("Settings", navController) { padding ->
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // These two flags come only from the view model, so they change only after
            // refreshSystemInfo publishes new state.
            val isNotificationAccessMissing = !state.isNotificationListenerEnabled
            val isLocationPermissionMissing = !state.isLocationPermissionGranted
            // Checked only on Android 12 (API 31) and above, where BLUETOOTH_CONNECT is a runtime
            // permission. On older versions the flag is always false and no Bluetooth card is
            // shown. The check is read directly, so a change shows up only when the screen
            // recomposes.
            val isBluetoothPermissionMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            // This has the opposite version gate: fine location is checked only below Android 12.
            // For example, on API 30 with fine location denied, the flag is true and the location
            // card appears even if the state reports location as granted. On API 31 and above the
            // flag is always false.
            val isPreciseLocationMissing = Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            // The section appears when any one of the four flags is true; with all four false, the
            // title and cards are skipped entirely.
            val showPermissionsHeader = isNotificationAccessMissing ||
                isLocationPermissionMissing ||
                isBluetoothPermissionMissing ||
                isPreciseLocationMissing

            // 1. Permissions Section (Only show if something is missing)
            if (showPermissionsHeader) {
                // The title and all cards share one list item, so they scroll and space as a
                // single block rather than being spaced 16 dp apart.
                item {
                    SettingsSectionTitle("Permissions Required")
                    if (isNotificationAccessMissing) {
                        PermissionCard(
                            title = "Notification Access",
                            description = "Required for media controls and cover art.",
                            onClick = { context.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
                        )
                    }
                    // Both location flags lead to a single card, so at most one location card is
                    // shown, whichever platform check triggered it.
                    if (isLocationPermissionMissing || isPreciseLocationMissing) {
                        PermissionCard(
                            title = "Location Permission",
                            description = "Required for weather updates, maps, and Bluetooth scanning.",
                            onClick = {
                                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", context.packageName, null)
                                context.startActivity(intent)
                            }
                        )
                    }
                    if (isBluetoothPermissionMissing) {
                        // Uses the same app details page as the location card, because Bluetooth
                        // access is also granted there.
                        PermissionCard(
                            title = "Bluetooth Permission",
                            description = "Required to connect to the OBD adapter.",
                            onClick = {
                                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", context.packageName, null)
                                context.startActivity(intent)
                            }
                        )
                    }
                }
            }

            // 2. App Version
            item {
                // The version item comes before the navigation rows whether or not the permission
                // section is shown.
                AppVersionSettingsItem()
            }

            // 3. Hierarchical Navigation
            item {
                // Each navigation row is its own list item and gets a fixed route string along
                // with the shared NavController; the rows appear in the order written here.
                SettingsNavigationItem(
                    title = "Vehicle & OBD",
                    subtitle = "OBD adapter, test mode, profiles, diagnostics",
                    icon = Icons.Default.Bluetooth,
                    navController = navController,
                    route = "settings_vehicle"
                )
            }

            item {
                SettingsNavigationItem(
                    title = "Server",
                    subtitle = "Server URL, device registration, remote sync",
                    icon = Icons.Default.Refresh,
                    navController = navController,
                    route = "settings_server"
                )
            }
            item {
                // Uses the same WbSunny icon as the Weather row further down.
                SettingsNavigationItem(
                    title = "Speed-Dependent Volume",
                    subtitle = "Automatic volume control based on speed",
                    icon = Icons.Default.WbSunny,
                    navController = navController,
                    route = "settings_sdvc"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Automation & Telemetry",
                    subtitle = "Triggers, MQTT, sync",
                    icon = Icons.Default.Animation,
                    navController = navController,
                    route = "settings_automation"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Media",
                    subtitle = "Radio, TV, video, player settings",
                    icon = Icons.Default.Movie,
                    navController = navController,
                    route = "settings_media"
                )
            }
            // When isPro changes in the state, the list recomposes and this one slot switches
            // between the settings row and the gated row.
            if (state.isPro) {
                item {
                    SettingsNavigationItem(
                        title = "Plex",
                        subtitle = "Server, libraries and playback",
                        icon = Icons.Default.PlayCircle,
                        navController = navController,
                        route = "settings_plex"
                    )
                }
            } else {
                item {
                    // The gated variant takes no icon and points at the upgrade route instead of
                    // settings_plex, so users without Pro never reach the Plex settings from here.
                    ProGatedItem(
                        title = "Plex",
                        subtitle = "Server, libraries and playback (Pro feature)",
                        navController = navController,
                        route = "upgrade"
                    )
                }
            }
            item {
                SettingsNavigationItem(
                    title = "Voice Control",
                    subtitle = "Voice recognition and commands",
                    icon = Icons.Default.Radio,
                    navController = navController,
                    route = "settings_voice"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Layout & Display",
                    subtitle = "Theme, wallpaper, grid, toolbar",
                    icon = Icons.Default.Palette,
                    navController = navController,
                    route = "settings_layout"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Group Templates",
                    subtitle = "Manage saved group templates",
                    icon = Icons.Default.Layers,
                    navController = navController,
                    route = "group_templates"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Weather",
                    subtitle = "Location and weather refresh",
                    icon = Icons.Default.WbSunny,
                    navController = navController,
                    route = "settings_weather"
                )
            }
            item {
                SettingsNavigationItem(
                    title = "Diagnostics & Logging",
                    subtitle = "Logging, stats, debug tools",
                    icon = Icons.Default.Share,
                    navController = navController,
                    route = "settings_diagnostics"
                )
            }

            // Actions at the bottom
            item {
                // The extra 16 dp adds to the list's 16 dp item spacing, setting the button
                // further apart from the last navigation row.
                Spacer(modifier = Modifier.height(16.dp))
                // Only calls pushSettingsToCar on each tap; this screen shows no progress or
                // result for the sync.
                Button(onClick = { vm.pushSettingsToCar() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Sync Settings Now")
                }
            }
            // The license and footer sections are separate items so they always stay last, below
            // the sync button.
            item { LicenseSection() }
            item { FooterSection() }
        }
    }
}
