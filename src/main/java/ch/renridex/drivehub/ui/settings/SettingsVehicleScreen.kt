/*
 * Builds the vehicle and OBD settings page as a lazy list whose rows are picked from
 * SettingsViewModel's UI state on each recomposition. Switches, selectors and buttons call view
 * model setters, and the state they change flows back through the collected state to rebuild the
 * list. The external services flag decides whether the OBD status card, adapter section and CANbus
 * row appear at all. The data source string "bluetooth" decides whether the protocol picker,
 * device lists and scan button appear. The Pro flag picks between the real CANbus switch and a
 * gated row that links to the upgrade route.
 */
package ch.renridex.drivehub.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import ch.renridex.drivehub.entitlement.ui.ProGatedItem
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsVehicleScreen(vm: SettingsViewModel, navController: NavController) {
    // Each new value from the view model's state flow recomposes the screen, so every condition
    // below is checked again against the latest state.
    val uiState by vm.uiState.collectAsState()

    val context = LocalContext.current
    // The content picker returns a null uri when the user backs out, and in that case nothing is
    // stored.
    val customImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // If the provider rejects the persistable grant, the exception is swallowed and the
            // URI string is still saved.
            try {
                // Persist access to the URI across reboots
                context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                // Some providers don't support persistable permissions - still try to use it
            }
            vm.setCustomWallpaperUri(uri.toString())
            // The wallpaper switch is turned off only after the custom URI has been stored.
            vm.setShowWallpaper(false)
        }
    }

    SettingsScaffold("Vehicle & OBD", navController) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                SettingsSectionTitle("External Services")
                SettingsSwitchItem(
                    "External Services Master Switch",
                    "Enable or disable all background services (OBD, MQTT, etc.)",
                    uiState.externalServicesEnabled,
                    vm::setExternalServicesEnabled
                )
            }

            // With services off, the status card and the whole adapter section are left out of the
            // list rather than shown as disabled.
            if (uiState.externalServicesEnabled) {
                item { 
                    OBDStatusCard(uiState) 
                }
                item {
                    SettingsSectionTitle("OBD Adapter")
                    // Test mode is on only for the exact string "test". Turning the switch off
                    // always writes "bluetooth", so any other stored source becomes "bluetooth"
                    // once the switch is switched on and then off.
                    val isTestMode = uiState.obdDataSource == "test"
                    SettingsSwitchItem(
                        "OBD Test Mode",
                        "Simulate vehicle data without a physical adapter",
                        isTestMode
                    ) { enabled ->
                        vm.setObdDataSource(if (enabled) "test" else "bluetooth")
                    }
                }

                // The protocol picker and device lists appear only for the exact value
                // "bluetooth", so they are hidden in test mode.
                if (uiState.obdDataSource == "bluetooth") {
                    item {
                        // Protocol codes are passed as strings: "0" through "9" and then "A"
                        // through "C", thirteen options in all. The stored uiState.obdProtocol
                        // marks the selected one.
                        SettingsSelectItem(
                            "OBD Protocol",
                            "Select ELM327 protocol (0 = Auto)",
                            listOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C"),
                            uiState.obdProtocol,
                            { vm.setObdProtocol(it) }
                        )
                    }
                    item {
                        Text(
                            "Paired Devices",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // The "Paired Devices" header is always shown, and this placeholder fills the
                    // space beneath it when the list is empty.
                    if (uiState.pairedDevices.isEmpty()) {
                        item {
                            Text(
                                "No paired devices found",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(horizontal = 16.dp)
                            )
                        }
                    }
                    // The loop adds one item per device without keys, so list items are matched by
                    // position when the device list changes.
                    for (device in uiState.pairedDevices) {
                        item {
                            // Selection is matched by address. For example, a paired device whose
                            // address equals obdDeviceAddress is highlighted.
                            val isSelected = uiState.obdDeviceAddress == device.address
                            DeviceItem(device, isSelected = isSelected) { vm.selectDevice(device) }
                        }
                    }
                    // Unlike the paired list, the "Available Devices" header appears only once
                    // discovery has found something.
                    if (uiState.discoveredDevices.isNotEmpty()) {
                        item {
                            Text(
                                "Available Devices",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                    }
                    for (device in uiState.discoveredDevices) {
                        item {
                            // Discovered devices always render unselected, even when one of them
                            // has the stored adapter address.
                            DeviceItem(device, isSelected = false) { vm.selectDevice(device) }
                        }
                    }
                }
            }

            // The profile and theme links are shown whatever the service, data source or Pro flags
            // are.
            item {
                SettingsSectionTitle("Profiles & Themes")
                SettingsNavigationItem(
                    "Vehicle Profiles",
                    "Manage gears, shift points and engine data",
                    route = "vehicle_profiles",
                    navController = navController
                )
            }

            item {
                SettingsNavigationItem(
                    "OBD Color Profiles",
                    "Manage gauge colors and themes",
                    Icons.Default.Palette,
                    route = "color_profiles",
                    navController = navController
                )
            }

            // While services are enabled, exactly one CANbus row appears, chosen by isPro. With
            // services disabled, neither row appears.
            if (uiState.externalServicesEnabled && uiState.isPro) {
                item {
                    SettingsSwitchItem(
                        "CANbus Diagnostics",
                        "Log detailed CAN bus data for vehicle diagnostics",
                        uiState.canbusDiagnosticsEnabled,
                        vm::setCanbusDiagnosticsEnabled
                    )
                }
            } else if (uiState.externalServicesEnabled && !uiState.isPro) {
                item {
                    ProGatedItem(
                        title = "CANbus Diagnostics",
                        subtitle = "Log detailed CAN bus data (Pro feature)",
                        route = "upgrade",
                        navController = navController
                    )
                }
            }

            if (uiState.obdDataSource == "bluetooth") {
                item {
                    // isScanning is read when the button is clicked, so the same button stops a
                    // running scan or starts a new one.
                    Button(
                        onClick = { if (uiState.isScanning) vm.stopDiscovery() else vm.startDiscovery() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) {
                        // While scanning, a small white spinner replaces the refresh icon and the
                        // label changes to match the action.
                        if (uiState.isScanning) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Stop Scanning")
                        } else {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Scan for Adapters")
                        }
                    }
                }
            }

            // A trailing spacer keeps the last row from sitting flush against the bottom edge, on
            // top of the list's own vertical content padding.
            item {
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
