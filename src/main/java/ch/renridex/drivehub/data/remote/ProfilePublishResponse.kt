package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

/**
 * Response after publishing a profile.
 */
@Serializable
data class ProfilePublishResponse(
    val success: Boolean = true,
    val message: String? = null
)
