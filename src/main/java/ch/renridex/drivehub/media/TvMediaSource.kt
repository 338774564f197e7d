/*
 * Plays TV streams from the repository's station list through an ExoPlayer that is built only when
 * needed, and publishes a MediaState, the player and its audio session id as state flows. At
 * construction it picks the first station once the repository's stations flow delivers a non-empty
 * list. play, next, previous and playStation run on a main-thread scope, and each cancels the
 * current playJob before starting a new one. playStation looks up the station, updates the state,
 * builds the player on demand and loads the stream, while the player listener turns playback
 * changes and errors into the artist text. onInactive pauses and releases the player and session,
 * and the next playStation builds them again.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession

import ch.renridex.drivehub.data.repository.TvRepository

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Dns
import okhttp3.OkHttpClient

class TvMediaSource(
    private val context: Context,
    private val repository: TvRepository
) : MediaSource {
    override val id: String = "TV_SOURCE"
    override val type: MediaSourceType = MediaSourceType.TV
    override val name: String = "TV Streams"
    
    private val _state = MutableStateFlow(
        MediaState(
            title = "Stopped",
            artist = "No Channel Selected",
            sourceType = MediaSourceType.TV,
            sourceId = id,
            sourceName = name
        )
    )
    override val state: StateFlow<MediaState> = _state.asStateFlow()

    /**
     * Stays null until ensurePlayer first runs, and returns to null in releasePlayer.
     */
    private var exoPlayer: ExoPlayer? = null

    private val _playerFlow = MutableStateFlow<ExoPlayer?>(null)
    val playerFlow = _playerFlow.asStateFlow()

    private val _audioSessionId = MutableStateFlow<Int?>(null)
    override val audioSessionId: StateFlow<Int?> = _audioSessionId.asStateFlow()
    private var mediaSession: MediaSession? = null

    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private var currentStationId: Long? = null
    private var stationName: String = "TV"
    private var stationIcon: String? = null
    /**
     * Holds the single pending station lookup, so a quick run of play, next and previous leaves
     * only the latest one active.
     */
    private var playJob: Job? = null

    // Prefers IPv4 addresses, falling back to all resolved addresses or the system resolver
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                return try {
                    val all = InetAddress.getAllByName(hostname).toList()
                    val ipv4 = all.filterIsInstance<Inet4Address>()
                    if (ipv4.isNotEmpty()) ipv4 else all
                } catch (e: Exception) {
                    // Any failure of the custom lookup, including an unknown host, falls back to
                    // the system resolver, which then reports the failure itself.
                    Dns.SYSTEM.lookup(hostname)
                }
            }
        })
        .build()

    @OptIn(UnstableApi::class)
    private fun ensurePlayer(): ExoPlayer {
        // Returns the existing instance, so the factory, the listener and the session are set up
        // once per player lifetime.
        if (exoPlayer != null) return exoPlayer!!
        
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                // Passing true makes the player handle audio focus, so it pauses or ducks when
                // another app takes focus.
                setAudioAttributes(audioAttributes, true)
                addListener(playerListener)
            }
        
        // Expose player and session ID through flows
        _playerFlow.value = exoPlayer
        // The id read here may be replaced later through onAudioSessionIdChanged.
        _audioSessionId.value = exoPlayer?.audioSessionId
        
        // Releases any earlier session before wrapping the new player, so only one session exists
        // at a time.
        mediaSession?.release()
        mediaSession = MediaSession.Builder(context, exoPlayer!!).build()
        
        return exoPlayer!!
    }

    private val playerListener = object : Player.Listener {
        // The player makes its audio session id in the background and reports it here.
        override fun onAudioSessionIdChanged(audioSessionId: Int) { _audioSessionId.value = audioSessionId }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // Only the transient texts become "Live", so an error or "Stream Ended" text
                    // shown earlier is kept; isPlaying comes from playWhenReady because READY
                    // alone does not mean playback.
                    _state.value = _state.value.copy(
                        title = stationName,
                        artist = if (_state.value.artist == "Buffering..." || _state.value.artist == "Connecting...") "Live" else _state.value.artist,
                        isPlaying = exoPlayer?.playWhenReady == true,
                        artworkUrl = stationIcon
                    )
                }
                Player.STATE_BUFFERING -> {
                    _state.value = _state.value.copy(
                        artist = "Buffering...",
                        isPlaying = false
                    )
                }
                Player.STATE_ENDED -> {
                    _state.value = _state.value.copy(
                        artist = "Stream Ended",
                        isPlaying = false
                    )
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e("TvMediaSource", "ExoPlayer Error: ${error.message} (Code: ${error.errorCode})", error)
            
            // A 404 from the stream server gives "Stream Unavailable"; any code not listed shows
            // its number, such as "Error (1000)".
            val errorMessage = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "Stream Unavailable"
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "No Internet"
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "Network error"
                else -> "Error (${error.errorCode})"
            }

            _state.value = _state.value.copy(
                artist = errorMessage, 
                isPlaying = false
            )
        }
    }

    init {
        // Select the first station once stations are available
        scope.launch {
            repository.stations.collect { list ->
                if (currentStationId == null && list.isNotEmpty()) {
                    val f = list.first()
                    currentStationId = f.id
                    stationName = f.name
                    stationIcon = f.iconPath
                    _state.value = _state.value.copy(
                        title = f.name, 
                        artist = "Ready",
                        artworkUrl = f.iconPath
                    )
                }
            }
        }
    }

    override fun play() {
        val id = currentStationId
        if (id != null) {
            playStation(id)
        } else {
            // With no chosen station, play reads the list once and starts its first entry; an
            // empty list does nothing.
            playJob?.cancel()
            playJob = scope.launch {
                val stations = repository.getAllStations()
                if (stations.isNotEmpty()) {
                    playStation(stations.first().id)
                }
            }
        }
    }

    @OptIn(UnstableApi::class)
    fun playStation(stationId: Long) {
        playJob?.cancel()
        playJob = scope.launch {
            // An id not found in the list ends the job without touching state or player.
            val station = repository.getAllStations().find { it.id == stationId } ?: return@launch
            Log.d("TvMediaSource", "Playing TV: ${station.name} -> ${station.streamUrl}")
            
            // These fields are set before the player reports READY, so the listener shows the new
            // name and icon.
            currentStationId = station.id
            stationName = station.name
            stationIcon = station.iconPath

            // Update UI immediately
            _state.value = _state.value.copy(
                title = station.name,
                artist = "Connecting...",
                isPlaying = false,
                artworkUrl = station.iconPath
            )

            try {
                val player = ensurePlayer()
                // Stopping and clearing first keeps the previous stream from playing while the new
                // one prepares.
                player.stop()
                player.clearMediaItems()

                val metadata = MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist("Live TV")
                    .setArtworkUri(station.iconPath?.let { Uri.parse(it) })
                    .setStation(station.name)
                    .build()

                val mediaItem = MediaItem.Builder()
                    .setUri(station.streamUrl)
                    .setMediaMetadata(metadata)
                    .build()

                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
            } catch (e: Exception) {
                Log.e("TvMediaSource", "Failed to setup player", e)
                // Only the artist text changes here, so the title and icon of the chosen station
                // stay visible.
                _state.value = _state.value.copy(artist = "Player Error")
            }
        }
    }

    override fun pause() {
        exoPlayer?.pause()
        _state.value = _state.value.copy(isPlaying = false)
    }

    override fun seekTo(position: Long) {
        // Defers to the MediaSource default behaviour.
        super.seekTo(position)
    }

    /**
     * playStation cancels this job while it runs, but its own job is launched on scope and not as
     * a child, so it still runs.
     */
    override fun next() {
        playJob?.cancel()
        playJob = scope.launch {
            val list = repository.getAllStations()
            if (list.isEmpty()) return@launch
            val index = list.indexOfFirst { it.id == currentStationId }
            // An unknown current id gives index -1, so the result is 0, the first station; with 3
            // stations, index 2 wraps to (2 + 1) % 3 = 0.
            val nextIndex = (index + 1) % list.size
            playStation(list[nextIndex].id)
        }
    }

    override fun previous() {
        playJob?.cancel()
        playJob = scope.launch {
            val list = repository.getAllStations()
            if (list.isEmpty()) return@launch
            val index = list.indexOfFirst { it.id == currentStationId }
            // Index 0 or an unknown id (-1) both go to the last station; with 3 stations this is
            // index 2.
            val prevIndex = if (index <= 0) list.size - 1 else index - 1
            playStation(list[prevIndex].id)
        }
    }

    private fun releasePlayer() {
        // The session is released before the player it wraps, and the listener is removed so the
        // released player cannot write to the state.
        mediaSession?.release()
        mediaSession = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        
        // Clearing the flows tells observers that the player and its session id no longer exist.
        _playerFlow.value = null
        _audioSessionId.value = null
    }

    override fun onActive() {}

    override fun onInactive() {
        // Cancelling first stops a pending lookup from calling ensurePlayer after the release
        // below, as long as that lookup has not already resumed.
        playJob?.cancel()
        playJob = null
        pause()
        releasePlayer()
    }
}
