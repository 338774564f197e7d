/*
 * Holds a deserialized Plex media container: a required size, optional directory or metadata
 * lists, and header fields.
 */
package ch.renridex.drivehub.media.plex

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode as null, since each has a null default.
 */
@Serializable
data class PlexMediaContainer(
    val size: Int,
    val Directory: List<PlexDirectory>? = null,
    val Metadata: List<PlexMetadata>? = null,
    val identifier: String? = null,
    val mediaTagPrefix: String? = null,
    val mediaTagVersion: Int? = null,
    val title1: String? = null,
    val title2: String? = null,
)
