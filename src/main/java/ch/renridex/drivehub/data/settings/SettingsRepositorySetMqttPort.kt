/*
 * Stores the MQTT port as unparsed text under the mqttPort preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMqttPort(port: String) { set(SettingsRepository.Keys.mqttPort, port) }
