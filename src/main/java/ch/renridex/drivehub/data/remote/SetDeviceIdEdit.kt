/*
 * Writes the given generated value under the device id key, replacing any value stored there
 * before.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetDeviceIdEdit(private val generated: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[LayoutAuthRepository.DEVICE_ID_KEY] = generated
    }
}
