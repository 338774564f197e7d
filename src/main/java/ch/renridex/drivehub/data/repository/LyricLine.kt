package ch.renridex.drivehub.data.repository

/**
 * One line of synced lyrics: the time it starts, in milliseconds from the track start, and its text.
 */
data class LyricLine(
    val timeMs: Long,
    val content: String
)
