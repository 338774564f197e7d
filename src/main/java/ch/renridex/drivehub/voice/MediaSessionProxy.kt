/*
 * Abstracts one media session as nullable state values plus four playback commands.
 */
package ch.renridex.drivehub.voice

interface MediaSessionProxy {
    val packageName: String?
    val playbackState: Int?
    val supportedActions: Long?

    fun isSessionActive(): Boolean
    fun play()
    fun pause()
    fun skipToNext()
    fun skipToPrevious()
}
