/*
 * Serializable model of track metadata with plain and synced lyric text.
 */
package ch.renridex.drivehub.data.repository

import kotlinx.serialization.Serializable

/**
 * Fields absent from the JSON decode to null, or to false for instrumental.
 */
@Serializable
internal data class LrcLibResponse(
    val id: Long? = null,
    val trackName: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val duration: Double? = null,
    val instrumental: Boolean = false,
    val plainLyrics: String? = null,
    val syncedLyrics: String? = null,
)
