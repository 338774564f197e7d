package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the scale of the editor toolbar. */
internal class EditorToolbarScaleEdit(private val scale: Float) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Any float is stored as given, including zero or negative values.
        preferences[SettingsRepository.Keys.editorToolbarScale] = scale
    }
}
