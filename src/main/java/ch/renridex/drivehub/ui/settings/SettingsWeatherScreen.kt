/*
 * Renders the weather settings page with a manual location field, a refresh button and an optional
 * status message. Every shown value is read from the view model's uiState flow, collected as
 * Compose state so each emission recomposes the screen. User edits and taps go back to the view
 * model rather than being held here.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsWeatherScreen(vm: SettingsViewModel, navController: NavController) {
    val state by vm.uiState.collectAsState()
    SettingsScaffold("Weather", navController) { paddingValues ->
        LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SettingsSectionTitle("Location")
                // The field shows weatherManualLocation and sends each edit to
                // setWeatherManualLocation, so the text changes only after uiState changes.
                SettingsTextField("Manual Weather Location", state.weatherManualLocation, vm::setWeatherManualLocation, singleLine = true, leadingIcon = { Icon(Icons.Default.LocationOn, null) })
            }
            item {
                // While isRefreshingWeather is true, the button is disabled and its label reads
                // "Refreshing...", which blocks repeat taps until the state clears.
                Button(onClick = { vm.forceWeatherRefresh() }, modifier = Modifier.fillMaxWidth(), enabled = !state.isRefreshingWeather, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) {
                    Icon(Icons.Default.WbSunny, null); Spacer(Modifier.width(8.dp)); Text(if (state.isRefreshingWeather) "Refreshing..." else "Force Weather Refresh")
                }
            }
            // The message item exists only when the message is non-null. A case-insensitive
            // "failed" match, such as "Refresh FAILED", selects the error color; anything else
            // uses primary.
            state.weatherRefreshMessage?.let { msg -> item { Text(msg, color = if (msg.contains("failed", true)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) } }
        }
    }
}
