/*
 * Serializable record of a pairing code plus device id and name, with optional extras.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationRequest(
    val pairingCode: String,
    val deviceId: String,
    val deviceName: String,
    val packageName: String? = null,
    val appVersion: String? = null,
    val installId: String? = null,
    val deviceModel: String? = null,
)
