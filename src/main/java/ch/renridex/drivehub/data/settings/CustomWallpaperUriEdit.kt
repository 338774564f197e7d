/*
 * Applies the wallpaper URI held at construction to the MutablePreferences passed to invoke.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores or removes the URI of the custom wallpaper. */
internal class CustomWallpaperUriEdit(private val uri: String?) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A null URI deletes the key, so afterwards it reads back as absent instead of holding a
        // value.
        if (uri == null) {
            preferences.remove(SettingsRepository.Keys.customWallpaperUri)
        } else {
            preferences[SettingsRepository.Keys.customWallpaperUri] = uri
        }
    }
}
