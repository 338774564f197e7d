/*
 * DataStore edit that overwrites the active profile id with the given string; unlike the layout
 * name, it never removes the key.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import ch.renridex.drivehub.data.settings.SettingsRepository.Keys

internal class SetActiveProfileIdEdit(
    private val id: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[Keys.activeProfileId] = id
    }
}
