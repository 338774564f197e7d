/*
 * Writes the position string unchanged into the given MutablePreferences under the edit-button
 * position key, overwriting any earlier value.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the edit-button position. */
internal class EditButtonPositionEdit(private val position: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.editButtonPosition] = position
    }
}
