/*
 * Builds a Compose settings screen for speed-dependent volume control. Every shown value is read
 * from the view model's uiState, and each user change goes back through the matching
 * SettingsViewModel setter, so the sliders and switches display the state and not their own copy.
 * The master switch decides whether the four tuning items are added to the list at all.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Speed-Dependent Volume Control.
 */
@Composable
fun SettingsSdvcScreen(vm: SettingsViewModel, navController: NavController) {
    // The by delegate reads the latest uiState emission, and each new emission recomposes the
    // screen with fresh values.
    val state by vm.uiState.collectAsState()
    SettingsScaffold("Speed-Dependent Volume (SDVC)", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This item is always emitted, and it groups the section title and the master switch
            // into one list entry.
            item {
                SettingsSectionTitle("Speed-Dependent Volume Control")
                SettingsSwitchItem(
                    title = "Speed-Dependent Volume",
                    subtitle = "Automatically adjust volume based on vehicle speed",
                    checked = state.sdvcEnabled,
                    onCheckedChange = vm::setSdvcEnabled
                )
            }

            // The tuning items are only part of the LazyColumn while this flag is true, so turning
            // the switch off removes them from the list.
            if (state.sdvcEnabled) {
                item {
                    // Strength is a continuous float with no steps. Locale.US keeps the decimal
                    // point a dot on any device, so 0.5 shows as "0.5x".
                    SettingsSliderItem(
                        title = "Adjustment Strength",
                        subtitle = "How much the volume increases with speed",
                        value = state.sdvcStrength,
                        onValueChange = vm::setSdvcStrength,
                        valueRange = 0.5f..5.0f,
                        valueText = String.format(Locale.US, "%.1fx", state.sdvcStrength)
                    )
                }
                item {
                    // The 28 steps sit between the ends of 1..30, giving 30 stops one unit apart,
                    // so roundToInt() should only drop float rounding error.
                    SettingsSliderItem(
                        title = "Max Volume Gain",
                        subtitle = "Maximum volume steps above base level",
                        value = state.sdvcMaxGain.toFloat(),
                        onValueChange = { vm.setSdvcMaxGain(it.roundToInt()) },
                        valueRange = 1f..30f,
                        steps = 28,
                        valueText = "${state.sdvcMaxGain}"
                    )
                }
                item {
                    SettingsSwitchItem(
                        title = "Use CAN Speed",
                        subtitle = "Fall back to CAN bus speed when OBD speed is unavailable",
                        checked = state.sdvcUseCanSpeed,
                        onCheckedChange = vm::setSdvcUseCanSpeed
                    )
                }
                // With 28 steps the range 1000..30000 gives 30 stops (30000-1000)/29 = 1000 ms
                // apart, so roundToLong only drops float error. The label divides by 1000, so 5000
                // ms shows as "5s".
                item {
                    SettingsSliderItem(
                        title = "Speed Data Timeout",
                        subtitle = "Stop adjusting volume if no speed update for this duration",
                        value = state.sdvcStaleTimeoutMs.toFloat(),
                        onValueChange = { vm.setSdvcStaleTimeoutMs(it.roundToLong()) },
                        valueRange = 1000f..30000f,
                        steps = 28,
                        valueText = String.format(Locale.US, "%.0fs", state.sdvcStaleTimeoutMs / 1000f)
                    )
                }
            }
        }
    }
}
