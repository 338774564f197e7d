/*
 * Serializable payload identifying device, app package, version and install. deviceModel may be
 * omitted and defaults to null.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AutoRegistrationRequest(
    val deviceId: String,
    val deviceName: String,
    val packageName: String,
    val appVersion: String,
    val installId: String,
    val deviceModel: String? = null,
)
