package ch.renridex.drivehub.media.plex

import kotlinx.serialization.Serializable

/**
 * One file of a PlexMedia; key is the server path of the stream.
 */
@Serializable
data class PlexPart(
    val key: String
)
