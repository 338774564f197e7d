/*
 * Saves the last active source id; a null id removes the key, so reads find it absent.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastActiveSourceId(id: String?) {
    if (id == null) {
        remove(SettingsRepository.Keys.lastActiveSourceId)
    } else {
        this[SettingsRepository.Keys.lastActiveSourceId] = id
    }
}
