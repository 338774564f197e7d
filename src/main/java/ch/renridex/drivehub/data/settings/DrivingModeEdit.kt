package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ch.renridex.drivehub.obd.model.DrivingMode

/** Persists the selected driving mode by its name. */
internal class DrivingModeEdit(private val mode: DrivingMode) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Stores the enum name, so renaming a DrivingMode constant leaves saved strings unmatched.
        preferences[SettingsRepository.Keys.selectedDrivingMode] = mode.name
    }
}
