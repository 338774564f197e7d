/*
 * Writes the given flag to the wifi-enabled key as a suspend transform on mutable preferences, for
 * DataStore edits.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWifiEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.wifiEnabled] = enabled
    }
}
