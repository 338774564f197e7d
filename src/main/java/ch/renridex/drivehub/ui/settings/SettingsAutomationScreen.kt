/*
 * Renders the automation and telemetry settings page as a scrolling list built from the view
 * model's UI state. Each recomposition reads that state and picks the items to show: a triggers
 * link always, MQTT controls only for Pro users with external services on, the MQTT field editors
 * only while MQTT is enabled, an upgrade prompt for non-Pro users, and a sync button. Edits go
 * back through view model setters, and focus changes on each MQTT field are reported separately,
 * tagged with a field key.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import ch.renridex.drivehub.entitlement.ui.ProGatedItem
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsAutomationScreen(vm: SettingsViewModel, navController: NavController) {
  // collectAsState recomposes the screen on every uiState emission, so flipping isPro,
  // externalServicesEnabled or mqttEnabled adds or removes list items right away.
  val state by vm.uiState.collectAsState()

  SettingsScaffold("Automation & Telemetry", navController) { padding ->
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(padding),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      item {
        SettingsSectionTitle("Automation")
        SettingsNavigationItem(
          "Triggers",
          "Automate actions based on vehicle data, time, and more",
          navController = navController,
          route = "triggers",
        )
      }

      // MQTT settings are only shown to Pro users with external services enabled
      if (state.externalServicesEnabled && state.isPro) {
        item {
          SettingsSectionTitle("MQTT Telemetry")
          SettingsSwitchItem(
            "Enable MQTT",
            "Stream data to remote devices or Home Assistant",
            state.mqttEnabled,
            vm::setMqttEnabled,
          )
        }
        // Turning the switch off takes the status card and all five fields out of the list.
        if (state.mqttEnabled) {
          item { MqttStatusCard(state.mqttConnectionStatus, state.mqttHost) }
          item {
            // Each field sends a distinct key string with its focus change, so the view model can
            // tell which field gained or lost focus.
            SettingsTextField(
              "Vehicle ID (Topic name)",
              state.mqttVehicleId,
              vm::setMqttVehicleId,
              onFocusChange = { vm.onMqttFieldFocusChanged("vehicleId", it) },
            )
          }
          item {
            SettingsTextField(
              "MQTT Broker Host",
              state.mqttHost,
              vm::setMqttHost,
              onFocusChange = { vm.onMqttFieldFocusChanged("host", it) },
            )
          }
          // KeyboardType.Number only selects the soft keyboard layout and does not restrict the
          // text, so mqttPort can still hold non-digit input.
          item {
            SettingsTextField(
              "Port",
              state.mqttPort,
              vm::setMqttPort,
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
              onFocusChange = { vm.onMqttFieldFocusChanged("port", it) },
            )
          }
          item {
            SettingsTextField(
              "Username",
              state.mqttUsername,
              vm::setMqttUsername,
              onFocusChange = { vm.onMqttFieldFocusChanged("username", it) },
            )
          }
          item {
            SettingsTextField(
              "Password",
              state.mqttPassword,
              vm::setMqttPassword,
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
              trailingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
              onFocusChange = { vm.onMqttFieldFocusChanged("password", it) },
            )
          }
          // The hint relies on the onFocusChange callbacks above, which report when a field is
          // left.
          item { Text("Changes are applied when a field loses focus.") }
        }
      }

      // A Pro user with external services off matches neither condition, so they see no MQTT
      // section and no upgrade prompt.
      if (!state.isPro) {
        item {
          ProGatedItem(
            "MQTT Telemetry",
            "Stream data to remote devices or Home Assistant (Pro feature)",
            navController = navController,
            route = "upgrade",
          )
        }
      }
      item {
        SettingsSectionTitle("Sync")
        // The sync button shows whatever the Pro or MQTT state is, and each tap calls
        // pushSettingsToCar again.
        Button(onClick = { vm.pushSettingsToCar() }, modifier = Modifier.fillMaxWidth()) {
          Text("Push Settings to Car")
        }
      }
    }
  }
}
