/*
 * Stores the given MQTT vehicle id under the mqttVehicleId preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMqttVehicleId(id: String) { set(SettingsRepository.Keys.mqttVehicleId, id) }
