package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the home address, or removes it when null.
 */
internal fun MutablePreferences.setHomeAddress(address: String?) {
    if (address == null) {
        // Preference values cannot be null, so clearing means removing the key.
        remove(SettingsRepository.Keys.homeAddress)
    } else {
        this[SettingsRepository.Keys.homeAddress] = address
    }
}
