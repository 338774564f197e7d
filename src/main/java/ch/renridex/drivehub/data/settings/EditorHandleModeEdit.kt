/*
 * Copies the mode string as given into the supplied MutablePreferences under the editor handle
 * mode key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the editor handle mode. */
internal class EditorHandleModeEdit(private val mode: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.editorHandleMode] = mode
    }
}
