/*
 * Renders the diagnostics settings screen as a scrolling list driven by the view model's UI state.
 * Each change to that state recomposes the list, and every toggle or button sends its change back
 * to the view model instead of keeping local state. Logging details appear only while logging is
 * on. The entitlement debug controls are built only when BuildConfig.ENTITLEMENT_TEST_MODE is
 * true.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.BuildConfig
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsDiagnosticsScreen(vm: SettingsViewModel, navController: NavController) {
    // collectAsState turns the view model's state flow into Compose state, so switches and
    // counters follow its latest value without any manual refresh.
    val uiState by vm.uiState.collectAsState()
    // The context is read during composition because the share click handler runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    SettingsScaffold("Diagnostics & Logging", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                SettingsSectionTitle("Logging")
                SettingsSwitchItem("Enable Logging", "Monitor OBD, Network, and System events", uiState.loggingEnabled, onCheckedChange = vm::setLoggingEnabled)
            }
            // With logging off, the verbose switch and the stats card are left out of the list
            // altogether rather than shown disabled.
            if (uiState.loggingEnabled) {
                item { SettingsSwitchItem("Verbose Logging", "Record more detailed technical information", uiState.verboseLogging, onCheckedChange = vm::setVerboseLogging) }
                item {
                    LogStatsCard(
                        totalLogged = uiState.totalLogged,
                        totalSent = uiState.totalSent,
                        queueSize = uiState.queueSize,
                        onClear = { vm.clearLogs() }
                    )
                }
            }
            item {
                SettingsNavigationItem(
                    "Share CarSetting Log",
                    "Export carsetting_dump.txt to other apps",
                    icon = Icons.Default.Share,
                    onClick = { shareCarSettingLog(context) }
                )
            }
            item {
                SettingsNavigationItem(
                    "Push Settings to Car",
                    "Sync configuration to connected vehicle",
                    onClick = { vm.pushSettingsToCar() }
                )
            }
            // This is a build-time constant, so release builds where it is false never show these
            // debug items.
            if (BuildConfig.ENTITLEMENT_TEST_MODE) {
                item {
                    SettingsSectionTitle("Debug — Entitlement")
                    // A blank mode in state is displayed as "Auto", so one option is always shown
                    // as selected.
                    SettingsSelectItem(
                        title = "Entitlement Test Mode",
                        subtitle = "Simulate Free/Pro/Auto states for testing feature gates",
                        options = listOf("Auto", "Free", "Pro"),
                        selectedOption = uiState.debugEntitlementMode.ifBlank { "Auto" },
                        onOptionSelected = vm::setDebugEntitlementMode
                    )
                }
                item {
                    // The switch only mirrors isPro, and its change handler does nothing, so
                    // tapping it leaves the Pro status unchanged.
                    SettingsSwitchItem(
                        title = "Current Pro Status",
                        subtitle = if (uiState.isPro) "Pro (unlocked)" else "Free (locked)",
                        checked = uiState.isPro,
                        onCheckedChange = { }
                    )
                }
            }
        }
    }
}
