/*
 * Plays internet radio stations through a lazily built ExoPlayer and publishes progress as a
 * MediaState flow plus an audio session id flow. At construction a coroutine picks the remembered
 * station, or the first one, so a title shows before anything plays. play, playStation, next and
 * previous each run inside a single playJob that reloads the station list, stores the chosen
 * station in settings and hands a fresh media item to the player from ensurePlayer. The player
 * listener rewrites the shared state on buffering, readiness, ICY metadata and errors. onInactive
 * tears down the player and its MediaSession, so the next play builds them again.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class RadioMediaSource(
    private val context: Context,
    private val repository: RadioRepository,
    private val settingsRepository: SettingsRepository
) : MediaSource {
    override val id: String = "RADIO_SOURCE"
    override val type = MediaSourceType.RADIO
    override val name: String = "Internet Radio"

    /**
     * Shown until the init collector or playStation picks a station.
     */
    private val _state = MutableStateFlow(
        MediaState(
            title = "Stopped",
            artist = "No Station Selected",
            sourceType = type,
            sourceId = id,
            sourceName = name
        )
    )
    override val state: StateFlow<MediaState> = _state.asStateFlow()

    /**
     * Null whenever no player exists; releasePlayer resets it to null.
     */
    private val _audioSessionId = MutableStateFlow<Int?>(null)
    override val audioSessionId: StateFlow<Int?> = _audioSessionId.asStateFlow()

    private var exoPlayer: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    /**
     * Null means no station chosen yet; the init collector only fills it while it is still null,
     * so later repository emissions never override a station that play or init already set.
     */
    private var currentStationId: Long? = null
    /**
     * Each entry point cancels the previous job before launching its own, so only the latest
     * station change runs; when next or previous call playStation from inside their job, that
     * outer job is cancelled but has no work left.
     */
    private var playJob: Job? = null
    /**
     * Cached so the listener can restore the title and artwork when the stream becomes ready.
     */
    private var stationName: String = "Radio"
    private var stationIcon: String? = null
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    init {
        scope.launch {
            // The remembered id is read once, before collecting, and is not re-read on later
            // emissions.
            val lastId = settingsRepository.lastRadioStationId.first()
            repository.allStations.collect { stations ->
                if (currentStationId == null && stations.isNotEmpty()) {
                    val station = if (lastId != null) {
                        // Falls back to the first station when the remembered id no longer exists.
                        stations.find { it.id == lastId } ?: stations.first()
                    } else {
                        stations.first()
                    }
                    currentStationId = station.id
                    stationName = station.name
                    stationIcon = station.iconPath
                    // "Ready" marks a chosen but idle station; nothing is written to settings
                    // here.
                    _state.value = _state.value.copy(
                        title = station.name,
                        artist = "Ready",
                        artworkUrl = station.iconPath
                    )
                }
            }
        }
    }

    private val playerListener = object : Player.Listener {
        // The player makes its audio session id in the background and reports it here.
        override fun onAudioSessionIdChanged(audioSessionId: Int) { _audioSessionId.value = audioSessionId }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // Transitional labels become "Live", but an ICY song title or other text
                    // already in artist is kept; for example "Buffering..." turns into "Live"
                    // while a song title stays.
                    _state.value = _state.value.copy(
                        title = stationName,
                        isPlaying = exoPlayer?.playWhenReady == true,
                        artist = if (_state.value.artist == "Buffering..." ||
                            _state.value.artist == "Connecting..."
                        ) {
                            "Live"
                        } else _state.value.artist,
                        artworkUrl = stationIcon
                    )
                }

                // isPlaying is cleared even though playWhenReady stays set, so the UI shows a
                // stall rather than playback.
                Player.STATE_BUFFERING -> {
                    _state.value = _state.value.copy(artist = "Buffering...", isPlaying = false)
                }

                Player.STATE_ENDED -> {
                    _state.value = _state.value.copy(artist = "Stream Ended", isPlaying = false)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        // Only non-blank ICY titles replace artist, so the last song stays visible when a station
        // sends empty metadata.
        override fun onMetadata(metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is IcyInfo) {
                    entry.title?.let {
                        if (it.isNotBlank()) {
                            _state.value = _state.value.copy(artist = it)
                        }
                    }
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e("RadioMediaSource", "ExoPlayer Error: ${error.message} (Code: ${error.errorCode})", error)
            // Three network-related codes get their own labels; every other code shows the generic
            // message.
            val errorMessage = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Network Error"
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "HTTP Error"
                PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "Invalid Stream"
                else -> "Playback error"
            }
            _state.value = _state.value.copy(artist = errorMessage, isPlaying = false)
        }
    }

    private fun ensurePlayer(): ExoPlayer {
        if (exoPlayer == null) {
            // Cross-protocol redirects let a stream move between http and https; both timeouts are
            // 10 seconds.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36")
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)

            val mediaSourceFactory = DefaultMediaSourceFactory(
                DefaultDataSource.Factory(context, dataSourceFactory)
            )

            // Playback starts once 1 s is buffered, or 2 s after a rebuffer, and the buffer is
            // kept between 5 and 15 s.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    5000,  // minBufferMs
                    15000, // maxBufferMs
                    1000,  // bufferForPlaybackMs
                    2000   // bufferForPlaybackAfterRebufferMs
                )
                .build()

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

            exoPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build().apply {
                    // Passing true lets the player manage audio focus itself.
                    setAudioAttributes(audioAttributes, true)
                    addListener(playerListener)
                }
            // Read once right after building; later changes arrive through
            // onAudioSessionIdChanged.
            _audioSessionId.value = exoPlayer?.audioSessionId
            
            // Recreate the MediaSession for the new player
            mediaSession?.release()
            // The session wraps this exact player instance, so it is rebuilt whenever the player
            // is.
            mediaSession = MediaSession.Builder(context, exoPlayer!!).build()
        }
        return exoPlayer!!
    }

    override fun play() {
        // With a known station this reconnects through playStation, which stops and clears the
        // player, so a paused stream restarts live instead of resuming.
        if (currentStationId != null) {
            playStation(currentStationId!!)
        } else {
            // No station yet: load the list and start the first one; an empty list does nothing.
            playJob?.cancel()
            playJob = scope.launch {
                val stations = repository.getAllStations()
                if (stations.isNotEmpty()) {
                    playStation(stations.first().id)
                }
            }
        }
    }

    fun playStation(stationId: Long) {
        playJob?.cancel()
        playJob = scope.launch {
            val stations = repository.getAllStations()
            // An unknown id returns without touching state or the player.
            val station = stations.find { it.id == stationId } ?: return@launch

            Log.d("RadioMediaSource", "Playing: ${station.name}")
            currentStationId = station.id
            stationName = station.name
            stationIcon = station.iconPath
            // Stored so the init block selects this station on the next start.
            settingsRepository.setLastRadioStationId(station.id)
            _state.value = _state.value.copy(
                title = station.name,
                artist = "Connecting...",
                isPlaying = false,
                artworkUrl = station.iconPath
            )

            val player = ensurePlayer()
            // The old stream is stopped and cleared before the new item is set, so only one item
            // is ever queued.
            player.stop()
            player.clearMediaItems()

            val mediaMetadata = MediaMetadata.Builder()
                .setTitle(station.name)
                .setArtist("Live Radio")
                .setArtworkUri(station.iconPath?.let { Uri.parse(it) })
                .setStation(station.name)
                .build()

            val mediaItem = MediaItem.Builder()
                .setUri(station.streamUrl)
                .setMediaMetadata(mediaMetadata)
                .build()

            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        }
    }

    override fun pause() {
        exoPlayer?.pause()
        // isPlaying is cleared at once instead of waiting for onIsPlayingChanged; with no player
        // only the state changes.
        _state.value = _state.value.copy(isPlaying = false)
    }

    override fun next() {
        playJob?.cancel()
        playJob = scope.launch {
            val stations = repository.getAllStations()
            if (stations.isEmpty()) return@launch
            // indexOfFirst gives -1 when the current id is missing, so next then starts at index
            // 0; with 3 stations and index 2, (2 + 1) % 3 = 0 wraps to the first.
            val currentIndex = stations.indexOfFirst { it.id == currentStationId }
            val nextIndex = (currentIndex + 1) % stations.size
            playStation(stations[nextIndex].id)
        }
    }

    override fun previous() {
        playJob?.cancel()
        playJob = scope.launch {
            val stations = repository.getAllStations()
            if (stations.isEmpty()) return@launch
            val currentIndex = stations.indexOfFirst { it.id == currentStationId }
            // Index 0 or -1 wraps to the last station; with 3 stations, index 0 gives 2.
            val prevIndex = if (currentIndex <= 0) stations.size - 1 else currentIndex - 1
            playStation(stations[prevIndex].id)
        }
    }

    /**
     * The session is released before the player it wraps, and the listener is removed before
     * release.
     */
    private fun releasePlayer() {
        mediaSession?.release()
        mediaSession = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        _audioSessionId.value = null
    }

    override fun onActive() {}

    /**
     * The job is cancelled first so a pending station change does not resume after release and
     * build a new player.
     */
    override fun onInactive() {
        playJob?.cancel()
        playJob = null
        pause()
        releasePlayer()
    }
}
