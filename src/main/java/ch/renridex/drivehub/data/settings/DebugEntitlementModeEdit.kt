/*
 * Applies the captured debug entitlement mode string to the MutablePreferences passed to invoke.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores or clears the debug entitlement mode. */
internal class DebugEntitlementModeEdit(private val mode: String?) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A null mode removes the entry rather than storing anything, so the key ends up absent.
        if (mode == null) {
            preferences.remove(SettingsRepository.Keys.debugEntitlementMode)
        } else {
            preferences[SettingsRepository.Keys.debugEntitlementMode] = mode
        }
    }
}
