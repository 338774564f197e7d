/*
 * Writes the logging flag into the mutable preferences under the loggingEnabled key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLoggingEnabled(enabled: Boolean) { set(SettingsRepository.Keys.loggingEnabled, enabled) }
