/*
 * Serializable pair of a device id and an access token string.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationResponse(
    val deviceId: String,
    val accessToken: String
)
