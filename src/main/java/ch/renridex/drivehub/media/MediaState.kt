/*
 * Immutable snapshot of the current playback: track metadata, play state, position, artwork,
 * source and visualizer levels; the defaults describe an idle state with nothing playing.
 */
package ch.renridex.drivehub.media

import android.graphics.Bitmap

/**
 * As a data class, equality and copy() treat visualizerData as an array reference, so two states
 * with equal bar values in different arrays compare unequal.
 */
data class MediaState(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val isPlaying: Boolean = false,
    val playerPackage: String? = null,
    val position: Long = 0,
    val duration: Long = 0,
    val lastUpdateTime: Long = 0,
    val artwork: Bitmap? = null,
    val artworkUrl: String? = null,
    val fanartUrl: String? = null,
    val fanartStatus: String = "IDLE",
    val mediaId: String? = null,
    val sourceType: MediaSourceType = MediaSourceType.EXTERNAL_APP,
    val sourceId: String? = null,
    val sourceName: String? = null,
    val visualizerData: FloatArray = floatArrayOf()
)
