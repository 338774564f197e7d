/*
 * Writes the external-services flag into the preferences being edited, replacing any earlier
 * value.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

// MARK: External services

internal fun MutablePreferences.setExternalServicesEnabled(enabled: Boolean) {
    this[SettingsRepository.Keys.externalServicesEnabled] = enabled
}
