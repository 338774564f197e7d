/*
 * Models each outcome of an API operation as a sealed case, and the cases without data use Nothing
 * so they fit any ProfileApiResult<T>.
 */
package ch.renridex.drivehub.data.remote

/**
 * Result wrapper for API operations.
 */
sealed class ProfileApiResult<out T> {
    data class Success<T>(val data: T) : ProfileApiResult<T>()
    data class Error(val code: Int, val message: String) : ProfileApiResult<Nothing>()
    data class Exception(val e: Throwable) : ProfileApiResult<Nothing>()
    object Conflict : ProfileApiResult<Nothing>()
    object NotFound : ProfileApiResult<Nothing>()
    object Unauthorized : ProfileApiResult<Nothing>()
}
