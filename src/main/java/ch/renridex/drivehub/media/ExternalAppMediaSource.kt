/*
 * Mirrors a media session of another app into a MediaState flow and sends playback commands to
 * that session. Session lists come in through onSessionsChanged. selectController picks one
 * session and moves the shared callback onto it, and updateState rebuilds the whole state from
 * that session's metadata and playback state. Callback events arrive on the main looper, and the
 * fanart coroutine runs on Dispatchers.Main. When a new artist appears and a fanart key is set,
 * loadFanart reads the cache and reports its result through updateState.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import ch.renridex.drivehub.data.local.dao.FanartDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows other apps' media sessions, as reported by MediaSessionService. The preferred package's
 * session wins; otherwise a playing session, otherwise the first one. This app's own sessions are
 * skipped. Controls go to the chosen session's transport controls; with no session they do nothing.
 */
class ExternalAppMediaSource(
    private val context: Context,
    private val fanartDao: FanartDao
) : MediaSource {
    override val id: String = "EXTERNAL_APP_SOURCE"
    override val type: MediaSourceType = MediaSourceType.EXTERNAL_APP
    override val name: String = "External App"

    private val _state = MutableStateFlow(MediaState(sourceType = type, sourceId = id, sourceName = name))
    override val state: StateFlow<MediaState> = _state.asStateFlow()

    // Other apps' audio sessions are not exposed through MediaController.
    private val _audioSessionId = MutableStateFlow<Int?>(null)
    override val audioSessionId: StateFlow<Int?> = _audioSessionId.asStateFlow()

    /**
     * The scope runs on Main, so loadFanart writes the fanart fields on the same thread that
     * delivers the callback events.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val handler = Handler(Looper.getMainLooper())
    private var controllers: List<MediaController> = emptyList()
    private var controller: MediaController? = null
    private var preferredPackage: String? = null
    private var fanartApiKey: String? = null
    /**
     * These three fields describe the latest fanart lookup. updateState reports them only while
     * fanartArtist equals the artist of the current track.
     */
    private var fanartArtist: String? = null
    private var fanartUrl: String? = null
    private var fanartStatus: String = "IDLE"

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = updateState()
        override fun onPlaybackStateChanged(state: PlaybackState?) = updateState()
        override fun onSessionDestroyed() {
            // Only the chosen controller has this callback, so the destroyed session is the
            // current one. Dropping it and going through onSessionsChanged reselects among the
            // rest and applies the own-package filter again.
            onSessionsChanged(controllers.filter { it != controller })
        }
    }

    fun setPreferredPackage(packageName: String?) {
        preferredPackage = packageName
        selectController()
    }

    fun setFanartApiKey(key: String?) {
        fanartApiKey = key
    }

    fun onSessionsChanged(controllers: List<MediaController>) {
        this.controllers = controllers.filter { it.packageName != context.packageName }
        selectController()
    }

    private fun selectController() {
        // The preferred package wins even when it is paused. For example, if "x" is preferred and
        // paused while "y" is playing, "x" is chosen.
        val chosen = controllers.find { it.packageName == preferredPackage }
            ?: controllers.find { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controllers.firstOrNull()
        // Tokens are compared, not objects. A new MediaController object for the session already
        // chosen leaves the old controller and its callback in place.
        if (chosen?.sessionToken != controller?.sessionToken) {
            // The callback is removed first, so events from the previous session stop triggering
            // updateState.
            controller?.unregisterCallback(callback)
            controller = chosen
            chosen?.registerCallback(callback, handler)
        }
        // This runs even when the choice did not change, so a new preference or session list still
        // refreshes the state.
        updateState()
    }

    private fun updateState() {
        val c = controller
        val metadata = c?.metadata
        val playback = c?.playbackState
        // The artist falls back to the album artist. This value also serves as the fanart lookup
        // key.
        val artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
        _state.value = MediaState(
            title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            artist = artist,
            album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM),
            isPlaying = playback?.state == PlaybackState.STATE_PLAYING,
            playerPackage = c?.packageName,
            position = playback?.position ?: 0,
            duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0,
            lastUpdateTime = playback?.lastPositionUpdateTime ?: 0,
            artwork = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            artworkUrl = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                ?: metadata?.getString(MediaMetadata.METADATA_KEY_ART_URI),
            fanartUrl = if (artist == fanartArtist) fanartUrl else null,
            fanartStatus = if (artist == fanartArtist) fanartStatus else "IDLE",
            mediaId = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
            sourceType = type,
            sourceId = id,
            sourceName = name
        )
        // There is no lookup without an artist or with a blank key. The same artist twice in a row
        // never queries again.
        if (artist != null && artist != fanartArtist && !fanartApiKey.isNullOrBlank()) loadFanart(artist)
    }

    /** Fanart comes from the local cache only; a miss leaves the URL empty with status NOT_FOUND. */
    private fun loadFanart(artist: String) {
        // These fields are set before the launch. If another artist arrives while the query runs,
        // fanartArtist changes, and the check below discards the stale result.
        fanartArtist = artist
        fanartUrl = null
        fanartStatus = "LOADING"
        scope.launch {
            val url = fanartDao.getFanart(artist)?.fanartUrl
            if (fanartArtist != artist) return@launch
            fanartUrl = url
            fanartStatus = if (url != null) "FOUND" else "NOT_FOUND"
            // The artist now equals fanartArtist, so this call publishes the result without
            // starting another lookup.
            updateState()
        }
    }

    /**
     * With no chosen session, the safe calls make this and the other commands do nothing.
     */
    override fun play() {
        controller?.transportControls?.play()
    }

    override fun pause() {
        controller?.transportControls?.pause()
    }

    override fun next() {
        controller?.transportControls?.skipToNext()
    }

    override fun previous() {
        controller?.transportControls?.skipToPrevious()
    }

    override fun seekTo(position: Long) {
        controller?.transportControls?.seekTo(position)
    }
}
