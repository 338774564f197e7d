/*
 * Sets or clears the work address in mutable preferences, as a suspend transform suited to a
 * DataStore edit.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWorkAddressEdit(
    private val address: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null address deletes the key rather than storing a value, so later reads of it return
        // null.
        if (address == null) {
            preferences.remove(SettingsRepository.Keys.workAddress)
        } else {
            preferences[SettingsRepository.Keys.workAddress] = address
        }
    }
}
