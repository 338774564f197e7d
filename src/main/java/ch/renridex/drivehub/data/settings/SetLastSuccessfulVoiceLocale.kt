/*
 * Records the last successful voice locale string; null removes the stored entry so no earlier
 * locale remains.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastSuccessfulVoiceLocale(locale: String?) {
    if (locale == null) {
        remove(SettingsRepository.Keys.lastSuccessfulVoiceLocale)
    } else {
        this[SettingsRepository.Keys.lastSuccessfulVoiceLocale] = locale
    }
}
