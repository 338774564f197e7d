/*
 * Stores the given generated value under the device id key, overwriting whatever that key held
 * before.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetUnlockedDeviceIdEdit(private val generated: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[LayoutAuthRepository.DEVICE_ID_KEY] = generated
    }
}
