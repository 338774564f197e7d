/*
 * Stores the MQTT host string exactly as given under the mqttHost preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMqttHost(host: String) { set(SettingsRepository.Keys.mqttHost, host) }
