package ch.renridex.drivehub.media.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One item of a Plex MediaContainer's Metadata list. key, ratingKey and title are required;
 * the rest decode as null when missing. Plex spells the media list "Media".
 */
@Serializable
data class PlexMetadata(
    val key: String,
    val ratingKey: String,
    val title: String,
    val studio: String? = null,
    val thumb: String? = null,
    val art: String? = null,
    val viewOffset: Long? = null,
    @SerialName("Media") val media: List<PlexMedia>? = null
)
