package ch.renridex.drivehub.media.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One media version of a PlexMetadata item. Plex spells the part list "Part".
 */
@Serializable
data class PlexMedia(
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    @SerialName("Part") val part: List<PlexPart>? = null
)
