/*
 * Stores a trip-log retention period in days, shaped as a Preferences DataStore edit transform.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTripLogRetentionDaysEdit(
    private val days: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Values below 1 are clamped, so 0 or -5 are stored as 1 and the period never drops under
        // one day.
        preferences[SettingsRepository.Keys.tripLogRetentionDays] = days.coerceAtLeast(1)
    }
}
