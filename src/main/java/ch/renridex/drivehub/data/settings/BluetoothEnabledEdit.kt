/*
 * Writes the captured Boolean into the given MutablePreferences under the Bluetooth key, replacing
 * any value stored there.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the user's Bluetooth setting. */
internal class BluetoothEnabledEdit(private val enabled: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.bluetoothEnabled] = enabled
    }
}
