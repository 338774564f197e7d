/*
 * Stores the SDVC max gain, clamping values below 1 up to 1.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSdvcMaxGain(maxGain: Int) {
    this[SettingsRepository.Keys.sdvcMaxGain] = maxGain.coerceAtLeast(1)
}
