/*
 * Stores the given light mode string under the lightMode preference key of SettingsRepository.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLightMode(mode: String) { set(SettingsRepository.Keys.lightMode, mode) }
