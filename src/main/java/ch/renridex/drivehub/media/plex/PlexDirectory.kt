/*
 * Serializable directory entry: key and title are required, while a missing type or thumb defaults
 * to null.
 */
package ch.renridex.drivehub.media.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexDirectory(
    val key: String,
    val title: String,
    val type: String? = null,
    val thumb: String? = null
)
