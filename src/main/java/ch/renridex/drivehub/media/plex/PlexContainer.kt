/*
 * Serializable wrapper whose capitalized property name is used unchanged as the MediaContainer key
 * when encoding or decoding.
 */
package ch.renridex.drivehub.media.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexContainer(val MediaContainer: PlexMediaContainer)
