/*
 * Deserializes a server response pairing a profile with its list of layouts.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

/**
 * An absent layouts field decodes as an empty list.
 */
@Serializable
data class PublishedProfileLayoutsResponse(
    val profile: String,
    val layouts: List<LayoutListItem> = emptyList(),
)
