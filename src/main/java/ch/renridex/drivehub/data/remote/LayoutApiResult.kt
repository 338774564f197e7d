/*
 * Outcome of a layout API call: success with data, or one of five failure cases.
 */
package ch.renridex.drivehub.data.remote

/**
 * Because T is covariant, the failure cases typed Nothing can stand in for any result type.
 */
sealed class LayoutApiResult<out T> {
    data class Success<T>(val data: T) : LayoutApiResult<T>()
    data class Error(val code: Int, val message: String) : LayoutApiResult<Nothing>()
    object Unauthorized : LayoutApiResult<Nothing>()
    object Conflict : LayoutApiResult<Nothing>()
    object NotFound : LayoutApiResult<Nothing>()
    data class Exception(val e: kotlin.Throwable) : LayoutApiResult<Nothing>()
}
