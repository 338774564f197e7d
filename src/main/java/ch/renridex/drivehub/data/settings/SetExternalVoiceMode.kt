/*
 * Stores the external voice mode string unchanged, without checking its value.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setExternalVoiceMode(mode: String) {
    this[SettingsRepository.Keys.externalVoiceMode] = mode
}
