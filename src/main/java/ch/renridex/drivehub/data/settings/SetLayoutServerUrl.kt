/*
 * Stores the layout server URL exactly as passed; no trimming happens here.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

// MARK: Layout server

internal fun MutablePreferences.setLayoutServerUrl(trimmed: String) {
    this[SettingsRepository.Keys.layoutServerUrl] = trimmed
}
