/*
 * Overwrites the stored immersive-status flag with the given boolean value.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setImmersiveStatus(enabled: Boolean) {
    this[SettingsRepository.Keys.immersiveStatus] = enabled
}
