/*
 * Writes the flag for allowing insecure MQTT under the mqttAllowInsecure preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMqttAllowInsecure(enabled: Boolean) { set(SettingsRepository.Keys.mqttAllowInsecure, enabled) }
