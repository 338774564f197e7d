package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores both X and Y offsets of the editor bar. */
internal class EditorBarOffsetEdit(private val offsetX: Float, private val offsetY: Float) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Both coordinates go into the same preferences object, so one edit updates them together.
        preferences[SettingsRepository.Keys.editorBarOffsetX] = offsetX
        preferences[SettingsRepository.Keys.editorBarOffsetY] = offsetY
    }
}
