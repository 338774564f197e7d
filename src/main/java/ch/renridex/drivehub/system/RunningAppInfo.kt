/*
 * Pairs a package name with an optional display name that defaults to null.
 */
package ch.renridex.drivehub.system

data class RunningAppInfo(
    val packageName: String,
    val appName: String? = null
)
