/*
 * Stores the OBD data source string under the obdDataSource preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setObdDataSource(source: String) { set(SettingsRepository.Keys.obdDataSource, source) }
