/*
 * Decoded profile list payload; a missing profiles field becomes an empty list.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PublishedProfileListResponse(
    val profile: String,
    val profileType: String,
    val profiles: List<ProfileListItem> = emptyList(),
)
