/*
 * Closed set of Plex sign-in states; only Linking carries data (a code and PIN id), and Error
 * carries a message.
 */
package ch.renridex.drivehub.media.plex

sealed class PlexAuthState {
    object Unauthenticated : PlexAuthState()
    data class Linking(val code: String, val pinId: Int) : PlexAuthState()
    object Authenticated : PlexAuthState()
    data class Error(val message: String) : PlexAuthState()
}
