/*
 * Stores whether SDVC is enabled as a boolean preference entry.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSdvcEnabled(enabled: Boolean) {
    this[SettingsRepository.Keys.sdvcEnabled] = enabled
}
