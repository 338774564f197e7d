/*
 * Saves the last radio station id as a Long, or deletes the key when null.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastRadioStationId(id: Long?) {
    if (id == null) {
        remove(SettingsRepository.Keys.lastRadioStationId)
    } else {
        this[SettingsRepository.Keys.lastRadioStationId] = id
    }
}
