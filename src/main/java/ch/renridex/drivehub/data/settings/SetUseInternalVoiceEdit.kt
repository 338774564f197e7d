/*
 * Writes the given flag to the internal-voice key as a suspend transform on mutable preferences,
 * suited to a DataStore edit.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUseInternalVoiceEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.useInternalVoice] = enabled
    }
}
