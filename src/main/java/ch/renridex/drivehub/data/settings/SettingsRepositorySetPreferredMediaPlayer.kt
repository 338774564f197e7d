/*
 * Stores or clears the preferred media player package name in its preference key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPreferredMediaPlayer(packageName: String?) {
    // A null package name deletes the key, so it is absent afterwards.
    if (packageName == null) remove(SettingsRepository.Keys.preferredMediaPlayer)
    else set(SettingsRepository.Keys.preferredMediaPlayer, packageName)
}
