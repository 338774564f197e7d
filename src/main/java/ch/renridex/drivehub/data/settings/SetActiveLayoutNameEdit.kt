/*
 * DataStore edit that stores the given active layout name, or deletes the key when the name is
 * null so no layout reads as active.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import ch.renridex.drivehub.data.settings.SettingsRepository.Keys

internal class SetActiveLayoutNameEdit(
    private val name: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        if (name == null) p.remove(Keys.activeLayoutName)
        else p[Keys.activeLayoutName] = name
    }
}
