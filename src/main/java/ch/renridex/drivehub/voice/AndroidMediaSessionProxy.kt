/*
 * Adapts an Android MediaController to MediaSessionProxy by forwarding each transport command to
 * the controller's transport controls and reading state from its current playback state.
 */
package ch.renridex.drivehub.voice

import android.media.session.MediaController

/**
 * Real implementation of [MediaSessionProxy] wrapping Android's [MediaController].
 */
class AndroidMediaSessionProxy(
    private val controller: MediaController
) : MediaSessionProxy {

    override val packageName: String = controller.packageName

    /**
     * Reports the session as active without consulting the controller.
     */
    override fun isSessionActive(): Boolean = true

    override fun play() {
        controller.transportControls.play()
    }

    override fun pause() {
        controller.transportControls.pause()
    }

    override fun skipToNext() {
        controller.transportControls.skipToNext()
    }

    override fun skipToPrevious() {
        controller.transportControls.skipToPrevious()
    }

    /**
     * Yields null when the controller has no playback state; otherwise one of the PlaybackState
     * state constants.
     */
    override val playbackState: Int?
        get() = controller.playbackState?.state

    /**
     * Bitmask of PlaybackState action flags, or null without a playback state.
     */
    override val supportedActions: Long?
        get() = controller.playbackState?.actions
}
