/*
 * Stores the two padding values into the MutablePreferences passed to invoke.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the horizontal and vertical edit-button padding. */
internal class EditButtonPaddingEdit(private val horizontal: Int, private val vertical: Int) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Horizontal and vertical are written in the same call, each to its own key, and each
        // replaces any earlier value.
        preferences[SettingsRepository.Keys.editButtonPaddingH] = horizontal
        preferences[SettingsRepository.Keys.editButtonPaddingV] = vertical
    }
}
