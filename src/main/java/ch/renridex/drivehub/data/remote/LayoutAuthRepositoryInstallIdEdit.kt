package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the generated install id into the preferences. */
internal fun installIdEdit(
    preferences: MutablePreferences,
    generated: String,
) {
    // Overwrites any install id already stored under this key.
    preferences[LayoutAuthRepository.INSTALL_ID_KEY] = generated
}
