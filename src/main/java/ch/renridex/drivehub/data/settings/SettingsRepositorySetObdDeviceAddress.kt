/*
 * Stores or clears the OBD device address in the obdDeviceAddress preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setObdDeviceAddress(address: String?) {
    // Null removes the entry instead of storing any value.
    if (address == null) remove(SettingsRepository.Keys.obdDeviceAddress)
    else set(SettingsRepository.Keys.obdDeviceAddress, address)
}
