/*
 * Stores the SDVC strength as given, without clamping it to a range.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSdvcStrength(strength: Float) {
    this[SettingsRepository.Keys.sdvcStrength] = strength
}
