/*
 * Drops the access token entry from mutable preferences; nothing changes if no token is stored.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class RemoveAccessTokenEdit {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(LayoutAuthRepository.ACCESS_TOKEN_KEY)
    }
}
