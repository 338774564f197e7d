/*
 * Stores the given country string under the radio country preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRadioCountry(country: String) {
    this[SettingsRepository.Keys.radioCountry] = country
}
