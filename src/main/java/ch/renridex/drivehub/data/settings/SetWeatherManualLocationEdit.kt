/*
 * Writes the given location string unchanged to the weather manual-location key, as a suspend
 * transform for a DataStore edit.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWeatherManualLocationEdit(
    private val location: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.weatherManualLocation] = location
    }
}
