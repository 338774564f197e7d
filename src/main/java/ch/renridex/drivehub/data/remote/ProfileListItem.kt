package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

/**
 * Profile list item from the server.
 */
@Serializable
data class ProfileListItem(
    val name: String,
    val profileId: String,
    val revision: Long,
    val updatedAt: String? = null,
    val updatedBy: String? = null
)
