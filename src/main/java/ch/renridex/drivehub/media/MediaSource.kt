package ch.renridex.drivehub.media

import kotlinx.coroutines.flow.StateFlow

/**
 * The control calls return nothing. Their effect shows up only as later emissions of state.
 */
interface MediaSource {
    val id: String
    val type: MediaSourceType
    val name: String
    val state: StateFlow<MediaState>
    val audioSessionId: StateFlow<Int?>
    fun play()
    fun pause()
    fun next()
    fun previous()
    /** Seek to [position]. Optional — ignored by sources that don't override it. */
    fun seekTo(position: Long) {}

    /** Called when this source becomes the active source. */
    fun onActive() {}
    /** Called when this source becomes inactive. */
    fun onInactive() {}
}
