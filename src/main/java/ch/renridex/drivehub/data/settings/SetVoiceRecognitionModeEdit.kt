/*
 * Writes the given mode string unchanged to the voice-recognition-mode key, as a suspend transform
 * for a DataStore edit.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetVoiceRecognitionModeEdit(
    private val mode: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.voiceRecognitionMode] = mode
    }
}
