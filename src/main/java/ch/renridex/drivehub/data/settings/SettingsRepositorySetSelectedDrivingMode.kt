/*
 * Stores the selected driving mode string exactly as the caller passes it.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSelectedDrivingMode(mode: String) {
    this[SettingsRepository.Keys.selectedDrivingMode] = mode
}
