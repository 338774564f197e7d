/*
 * Writes the captured Boolean into the supplied MutablePreferences under the CAN-bus diagnostics
 * key, replacing whatever value was stored there.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persists whether CAN-bus diagnostics are enabled. */
internal class CanbusDiagnosticsEnabledEdit(private val enabled: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.canbusDiagnosticsEnabled] = enabled
    }
}
