package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether the last playback source should autoplay. */
internal class AutoplayLastSourceEdit(private val enabled: Boolean) {
    /**
     * Replaces any earlier value, so the key always holds a value afterward.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.autoplayLastSource] = enabled
    }
}
