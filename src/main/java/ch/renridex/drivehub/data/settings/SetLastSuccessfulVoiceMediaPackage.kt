/*
 * Records the last successful voice media package string; null removes the entry so no earlier
 * package remains.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastSuccessfulVoiceMediaPackage(pkg: String?) {
    if (pkg == null) {
        remove(SettingsRepository.Keys.lastSuccessfulVoiceMediaPackage)
    } else {
        this[SettingsRepository.Keys.lastSuccessfulVoiceMediaPackage] = pkg
    }
}
