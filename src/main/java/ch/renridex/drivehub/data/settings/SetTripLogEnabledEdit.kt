/*
 * Writes the given flag to the trip-log-enabled key, shaped as the suspend transform a Preferences
 * DataStore edit call accepts.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTripLogEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.tripLogEnabled] = enabled
    }
}
