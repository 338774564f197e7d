/*
 * Stores the SDVC stale timeout; values below 1000, e.g. 250, become 1000.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSdvcStaleTimeoutMs(timeoutMs: Long) {
    this[SettingsRepository.Keys.sdvcStaleTimeoutMs] = timeoutMs.coerceAtLeast(1_000L)
}
