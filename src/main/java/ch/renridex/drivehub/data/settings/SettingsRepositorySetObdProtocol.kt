/*
 * Stores the OBD protocol string under the obdProtocol preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setObdProtocol(protocol: String) { set(SettingsRepository.Keys.obdProtocol, protocol) }
