/*
 * Plays videos from a repository through an ExoPlayer that is built on first use and published,
 * with its audio session id, as state flows. A collector started at construction picks the first
 * repository video whenever none is chosen yet. The play, next and previous calls resolve a video
 * id and pass it to playVideo. Each request runs as the single playJob coroutine, so a newer
 * request cancels one still pending. A player listener maps playback callbacks onto the shared
 * MediaState, and onInactive cancels pending work and tears the player down.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import ch.renridex.drivehub.data.repository.VideoRepository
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

class VideoMediaSource(
    private val context: Context,
    private val repository: VideoRepository
) : MediaSource {

    override val id = "VIDEO_SOURCE"
    override val type = MediaSourceType.VIDEO
    override val name = "Videos"

    /**
     * This initial state holds the source id, type and name, and every later update copies it, so
     * those fields persist.
     */
    private val _state = MutableStateFlow(MediaState(
        title = "Stopped",
        artist = "No Video Selected",
        sourceType = type,
        sourceId = id,
        sourceName = name
    ))
    override val state: StateFlow<MediaState> = _state.asStateFlow()

    private val _playerFlow = MutableStateFlow<ExoPlayer?>(null)
    /**
     * This is null until ensurePlayer builds a player and null again after releasePlayer.
     */
    val playerFlow: StateFlow<ExoPlayer?> = _playerFlow.asStateFlow()

    private val _audioSessionId = MutableStateFlow<Int?>(null)
    override val audioSessionId: StateFlow<Int?> = _audioSessionId.asStateFlow()

    private var exoPlayer: ExoPlayer? = null
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var currentVideoId: Long? = null
    private var videoName: String = "Video"
    private var videoThumbnail: String? = null

    /**
     * Holds the most recently launched request, and each entry point cancels it before launching,
     * so only the latest choice of video reaches the player.
     */
    private var playJob: Job? = null

    // Prefers IPv4 addresses when the host has any, otherwise falls back to all resolved addresses
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .dns(object: Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                return try {
                    val addresses = InetAddress.getAllByName(hostname).toList()
                    val ipv4 = addresses.filter { it is Inet4Address }
                    if (ipv4.isNotEmpty()) ipv4 else addresses
                } catch (e: Exception) {
                    // If the lookup throws, resolution is left to the system resolver with no IPv4
                    // preference. For example, a host with one IPv4 and one IPv6 address normally
                    // yields only the IPv4 one.
                    Dns.SYSTEM.lookup(hostname)
                }
            }
        })
        .build()

    init {
        scope.launch {
            repository.videos.collect { videos ->
                if (currentVideoId == null && videos.isNotEmpty()) {
                    val first = videos.first()
                    currentVideoId = first.id
                    videoName = first.name
                    videoThumbnail = first.thumbnailPath
                    _state.value = _state.value.copy(title = first.name, artist = "Ready", artworkUrl = first.thumbnailPath)
                }
            }
        }
    }

    private fun ensurePlayer(): ExoPlayer {
        // Reuses the existing player. Otherwise it builds one, attaches the listener, stores it
        // and publishes it before returning it.
        return exoPlayer ?: run {
            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36")

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()

            ExoPlayer.Builder(context)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(dataSourceFactory)
                )
                .build().apply {
                    // Passing true lets ExoPlayer manage audio focus for these attributes.
                    setAudioAttributes(audioAttributes, true)
                    addListener(playerListener)
                    exoPlayer = this
                    _playerFlow.value = this
                    // This is the id at build time, and later changes arrive through
                    // onAudioSessionIdChanged.
                    _audioSessionId.value = this.audioSessionId
                }
        }
    }

    override fun play() {
        if (currentVideoId != null) {
            playVideo(currentVideoId!!)
        } else {
            // With no current id it fetches the list and plays the first entry. An empty list does
            // nothing.
            playJob?.cancel()
            playJob = scope.launch {
                val videos = repository.getAllVideos()
                if (videos.isNotEmpty()) {
                    playVideo(videos.first().id)
                }
            }
        }
    }

    fun playVideo(videoId: Long) {
        playJob?.cancel()
        playJob = scope.launch {
            // An id not in the list returns silently and leaves the previous state and player
            // untouched.
            val video = repository.getAllVideos().find { it.id == videoId } ?: return@launch
            currentVideoId = video.id
            videoName = video.name
            videoThumbnail = video.thumbnailPath
            
            // The state's media id becomes the video id as a string; the source id set at
            // construction stays.
            _state.value = _state.value.copy(title = video.name, artist = "Connecting...", isPlaying = false, artworkUrl = video.thumbnailPath, mediaId = video.id.toString())

            try {
                val player = ensurePlayer()
                // Stopping and clearing first keeps the previous item from playing on while the
                // new one loads.
                player.stop()
                player.clearMediaItems()
                
                val mediaItem = MediaItem.fromUri(video.videoUrl)
                
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
            } catch (e: Exception) {
                Log.e("VideoMediaSource", "Failed to setup player", e)
                // Only the artist line changes, so the title already shows the video that failed.
                _state.value = _state.value.copy(artist = "Player Error")
            }
        }
    }

    override fun pause() {
        exoPlayer?.pause()
        // The state is set directly rather than waiting for onIsPlayingChanged, so it also turns
        // false when no player exists.
        _state.value = _state.value.copy(isPlaying = false)
    }

    override fun next() {
        playJob?.cancel()
        playJob = scope.launch {
            val videos = repository.getAllVideos()
            if (videos.isEmpty()) return@launch
            // indexOfFirst gives -1 when currentVideoId is null or no longer listed, so the next
            // index becomes 0. With 3 videos and the current one at index 2, the result is (2 + 1)
            // % 3 = 0, which wraps to the start.
            val currentIndex = videos.indexOfFirst { it.id == currentVideoId }
            val nextIndex = (currentIndex + 1) % videos.size
            // playVideo cancels playJob, which is this coroutine. It has already passed its last
            // suspension, and the new job is launched on scope rather than as a child, so playback
            // still starts.
            playVideo(videos[nextIndex].id)
        }
    }
    override fun previous() {
        playJob?.cancel()
        playJob = scope.launch {
            val videos = repository.getAllVideos()
            if (videos.isEmpty()) return@launch
            val currentIndex = videos.indexOfFirst { it.id == currentVideoId }
            // Both -1 (not found) and 0 wrap to the last entry. With 3 videos, index 0 goes to 2.
            val nextIndex = if (currentIndex <= 0) videos.size - 1 else currentIndex - 1
            playVideo(videos[nextIndex].id)
        }
    }

    override fun seekTo(position: Long) {
        exoPlayer?.seekTo(position)
    }

    private fun releasePlayer() {
        // The listener is removed first so this source stops receiving callbacks from the player
        // being released.
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        _playerFlow.value = null
        _audioSessionId.value = null
    }

    /**
     * The pending job is cancelled first so it cannot call ensurePlayer and build a new player
     * after the release below.
     */
    override fun onInactive() {
        playJob?.cancel()
        playJob = null
        pause()
        releasePlayer()
    }

    /**
     * Nothing happens here, because the player is rebuilt lazily by the next playVideo call.
     */
    override fun onActive() {}

    private val playerListener = object : Player.Listener {
        // The player makes its audio session id in the background and reports it here.
        override fun onAudioSessionIdChanged(audioSessionId: Int) { _audioSessionId.value = audioSessionId }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // READY turns the transient "Buffering..." or "Connecting..." text into "Video"
                // but keeps any other artist text. It also snapshots position and duration along
                // with the elapsedRealtime at which they were read.
                Player.STATE_READY -> {
                    _state.value = _state.value.copy(
                        title = videoName,
                        artist = if (_state.value.artist == "Buffering..." || _state.value.artist == "Connecting...") "Video" else _state.value.artist,
                        isPlaying = exoPlayer?.playWhenReady ?: false,
                        position = exoPlayer?.currentPosition ?: 0L,
                        duration = exoPlayer?.duration ?: 0L,
                        lastUpdateTime = SystemClock.elapsedRealtime(),
                        artworkUrl = videoThumbnail
                    )
                }
                Player.STATE_BUFFERING -> {
                    _state.value = _state.value.copy(artist = "Buffering...", isPlaying = false)
                }
                Player.STATE_ENDED -> {
                    _state.value = _state.value.copy(artist = "Ended", isPlaying = false)
                }
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Seeks and item transitions update only the position, while lastUpdateTime keeps its
            // previous value.
            _state.value = _state.value.copy(position = newPosition.positionMs)
        }
        
        override fun onPlayerError(error: PlaybackException) {
            Log.e("VideoMediaSource", "ExoPlayer Error: ${error.message}", error)
            // Errors during playback land here, while errors thrown while setting up the player
            // are caught in playVideo.
            _state.value = _state.value.copy(artist = "Error loading video", isPlaying = false)
        }
    }
}
