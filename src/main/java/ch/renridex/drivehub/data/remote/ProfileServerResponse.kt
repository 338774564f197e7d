package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Server response for a single profile. `updatedAt` and `updatedBy` fall
 * back to empty strings when the server omits them.
 */
@Serializable
data class ProfileServerResponse(
    val profileId: String,
    val profile: String,
    val name: String,
    val revision: Long,
    val updatedAt: String = "",
    val updatedBy: String = "",
    val content: JsonObject,
)
