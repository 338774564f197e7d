/*
 * Overwrites the stored hide-edit-button flag with the given boolean value.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHideEditButton(enabled: Boolean) {
    this[SettingsRepository.Keys.hideEditButton] = enabled
}
