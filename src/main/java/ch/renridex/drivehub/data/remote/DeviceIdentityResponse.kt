/*
 * Serializable device id, name and creation time; the time stays an unparsed string.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentityResponse(
    val deviceId: String,
    val deviceName: String,
    val createdAt: String,
)
