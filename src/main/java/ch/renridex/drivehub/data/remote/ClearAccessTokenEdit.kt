/*
 * Deletes the stored access token from mutable preferences; removing an absent key leaves them
 * unchanged.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class ClearAccessTokenEdit {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(LayoutAuthRepository.ACCESS_TOKEN_KEY)
    }
}
