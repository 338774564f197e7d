/*
 * Overwrites the stored hotspot flag with the given boolean, true or false.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHotspotEnabled(enabled: Boolean) {
    this[SettingsRepository.Keys.hotspotEnabled] = enabled
}
