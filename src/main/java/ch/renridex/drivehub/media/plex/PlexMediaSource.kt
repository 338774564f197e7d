/*
 * Plays Plex videos through an ExoPlayer fed by the server's HLS transcode, and publishes playback
 * as a MediaState flow. playMedia checks the Pro entitlement, reads token, server URL and client
 * id from settings, and builds the transcode URL. It then hands a MediaItem to a lazily built
 * player whose OkHttp stack adds Plex headers only for the configured server host. A
 * Player.Listener maps buffering, ready, ended and error events onto the state, and while playing
 * a coroutine reports position to the Plex timeline every ten seconds. onInactive cancels pending
 * setup, pauses and releases the player, so the next playMedia builds a fresh one.
 */
package ch.renridex.drivehub.media.plex

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.media.MediaSourceType
import ch.renridex.drivehub.media.MediaState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

class PlexMediaSource(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val plexRepository: PlexRepository,
    private val entitlementManager: EntitlementManager
) : MediaSource {
    override val id = "PLEX_SOURCE"
    override val type = MediaSourceType.PLEX
    override val name = "Plex"

    /**
     * The artist field doubles as a status line ("Connecting...", "Buffering...", "Ended", "Error:
     * ...") until playMedia fills in real metadata.
     */
    private val _state = MutableStateFlow(
        MediaState(
            title = "Not Connected",
            artist = "Plex Media Server",
            sourceType = type,
            sourceId = id,
            sourceName = name
        )
    )
    override val state: StateFlow<MediaState> = _state.asStateFlow()

    /**
     * Built only by ensurePlayer and nulled by releasePlayer; the other methods use safe calls, so
     * before playMedia or after onInactive they do nothing.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Rating key of the last item handed to playMedia; timeline reports are sent only while this
     * is non-null.
     */
    private var currentRatingKey: String? = null
    private var reportingJob: Job? = null
    
    /**
     * Carries the same instance as exoPlayer so observers can attach to it; set back to null on
     * release.
     */
    private val _playerFlow = MutableStateFlow<ExoPlayer?>(null)
    val playerFlow: StateFlow<ExoPlayer?> = _playerFlow.asStateFlow()

    private val _audioSessionId = MutableStateFlow<Int?>(null)
    override val audioSessionId: StateFlow<Int?> = _audioSessionId.asStateFlow()

    /**
     * Main dispatcher keeps player calls on the thread the player is built on; SupervisorJob stops
     * one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Kept so the READY callback can put the real artist back after "Buffering...".
     */
    private var currentArtist: String? = null
    /**
     * These three are written by playMedia and read by the interceptor on every request, so a
     * later playMedia changes the headers of the existing player.
     */
    private var plexToken: String? = null
    private var plexClientId: String? = null
    private var plexServerHost: String? = null
    private var playJob: Job? = null

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .dns(object : okhttp3.Dns {
            // Returns only IPv4 addresses when any resolve, e.g. one IPv6 plus one IPv4 result
            // gives just the IPv4 one; if getAllByName throws, Dns.SYSTEM's result or exception
            // goes back to OkHttp.
            override fun lookup(hostname: String): List<java.net.InetAddress> {
                return try {
                    val addresses = java.net.InetAddress.getAllByName(hostname).toList()
                    // Prefer IPv4 addresses, falling back to all resolved addresses
                    val ipv4 = addresses.filterIsInstance<java.net.Inet4Address>()
                    if (ipv4.isNotEmpty()) ipv4 else addresses
                } catch (e: Exception) {
                    okhttp3.Dns.SYSTEM.lookup(hostname)
                }
            }
        })
        .build()

    private val playerListener = object : Player.Listener {
        // The player makes its audio session id in the background and reports it here.
        override fun onAudioSessionIdChanged(audioSessionId: Int) { _audioSessionId.value = audioSessionId }

        // READY snapshots duration and position with an elapsed-realtime stamp, and restores
        // currentArtist only if the status still reads "Buffering...", so an error or other status
        // stays visible.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> 
                    _state.value = _state.value.copy(isPlaying = false, artist = "Buffering...")
                Player.STATE_READY -> 
                    _state.value = _state.value.copy(
                        isPlaying = exoPlayer?.playWhenReady == true,
                        duration = exoPlayer?.duration ?: 0,
                        position = exoPlayer?.currentPosition ?: 0,
                        lastUpdateTime = android.os.SystemClock.elapsedRealtime(),
                        artist = if (_state.value.artist == "Buffering...") currentArtist else _state.value.artist
                    )
                Player.STATE_ENDED -> 
                    _state.value = _state.value.copy(isPlaying = false, artist = "Ended")
            }
        }
        // Drives timeline reporting: true starts the ten-second loop, false sends one "paused"
        // report and stops the loop.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
            if (isPlaying) startReportingProgress()
            else stopReportingProgress()
        }

        // Seeks and other jumps update only the position; lastUpdateTime is left unchanged.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            _state.value = _state.value.copy(
                position = newPosition.positionMs
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e("PlexMediaSource", "ExoPlayer Error [${error.errorCode}]: ${error.message}", error)
            // The listed codes get short readable causes; anything else falls back to the
            // exception's localized message or a generic text.
            val cause = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Network connection failed"
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "HTTP Error (401/404/500)"
                PlaybackException.ERROR_CODE_DECODING_FAILED -> "Decoding failed (Codec unsupported)"
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "Network error (Generic)"
                else -> error.localizedMessage ?: "Unknown player error"
            }
            _state.value = _state.value.copy(isPlaying = false, artist = "Error: $cause")
        }
    }

    /**
     * Returns the existing player if there is one; otherwise builds it with the authenticated HTTP
     * stack, audio attributes and listener, then publishes it.
     */
    private fun ensurePlayer(): ExoPlayer {
        exoPlayer?.let { return it }

        val authenticatedOkHttpClient = okHttpClient.newBuilder()
            .addInterceptor { chain ->
                val original = chain.request()
                val token = plexToken
                val host = plexServerHost
                val clientId = plexClientId

                val request = if (host != null && token != null && original.url.host == host) {
                    original.newBuilder()
                        .header("X-Plex-Token", token)
                        .header("X-Plex-Client-Identifier", clientId ?: "")
                        .header("X-Plex-Product", "DriveHub")
                        .header("X-Plex-Version", "1.0")
                        .header("X-Plex-Platform", "Android")
                        .header("X-Plex-Device", "DriveHub-Device")
                        .header("Accept", "application/json")
                        .build()
                } else {
                    original
                }
                chain.proceed(request)
            }
            .build()

        // Every media load from DefaultMediaSourceFactory, playlists and segments alike, passes
        // through this client and its interceptor.
        val dataSourceFactory = OkHttpDataSource.Factory(authenticatedOkHttpClient)
            .setUserAgent("DriveHub/1.0 (Android)")

        val renderersFactory = DefaultRenderersFactory(context).apply {
            // Extension renderers bundled with the app may be used, and they are tried after the
            // built-in renderers of the same type.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        }

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        exoPlayer = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                // Passing true lets the player request audio focus itself and react when focus is
                // lost.
                setAudioAttributes(audioAttributes, true)
                addListener(playerListener)
            }
        _playerFlow.value = exoPlayer
        // Initial session id; later changes arrive through onAudioSessionIdChanged.
        _audioSessionId.value = exoPlayer?.audioSessionId
        return exoPlayer!!
    }

    override fun play() {
        exoPlayer?.play()
    }

    /**
     * Cancels any setup still in progress and shows "Connecting..." with no mediaId at once; if
     * the token or the media list is missing the job ends silently and that status stays.
     */
    fun playMedia(metadata: PlexMetadata) {
        playJob?.cancel()
        _state.value = _state.value.copy(isPlaying = false, artist = "Connecting...", mediaId = null)
        playJob = scope.launch {
            val isPro = entitlementManager.isPro().first()
            if (!isPro) {
                _state.value = _state.value.copy(artist = "Upgrade to Pro")
                return@launch
            }
            
            val token = settingsRepository.getPlexToken().first() ?: return@launch
            val serverUrl = settingsRepository.getPlexServerUrl().first()
            val clientId = settingsRepository.getPlexClientIdentifier().first() ?: "DriveHub-Android"
            plexToken = token
            plexClientId = clientId
            // A URL that cannot be parsed leaves the host null, and then the interceptor adds no
            // Plex headers.
            plexServerHost = serverUrl?.let { runCatching { java.net.URI(it).host }.getOrNull() }
            
            val part = metadata.media?.firstOrNull() ?: return@launch
            
            // Use HLS transcoding
            val url = "${serverUrl.trimEnd('/')}/video/:/transcode/universal/start.m3u8" +
                    "?path=${metadata.key}" +
                    "&mediaIndex=0&partIndex=0" +
                    "&protocol=hls" +
                    "&fastSeek=1" +
                    "&directPlay=0&directStream=1" +
                    "&videoQuality=100&videoResolution=1920x1080" +
                    "&maxVideoBitrate=20000" +
                    "&X-Plex-Client-Identifier=$clientId" +
                    "&X-Plex-Product=DriveHub" +
                    "&X-Plex-Version=1.0" +
                    "&X-Plex-Platform=Android" +
                    "&X-Plex-Device=DriveHub-Device" +
                    "&X-Plex-Device-Name=DriveHub-Player" +
                    "&Accept=application/json"

            Log.d("PlexMediaSource", "Playing Plex via HLS: $url")
            Log.d("PlexMediaSource", "Source Codecs: ${part.videoCodec} / ${part.audioCodec}")
            
            currentRatingKey = metadata.ratingKey
            currentArtist = metadata.studio ?: "Plex"
            // A slash is inserted only when the path lacks one: "library/t" and "/library/t" both
            // become serverUrl + "/library/t".
            val thumbUrl = metadata.thumb?.let { "${if (it.startsWith("/")) serverUrl else "$serverUrl/"}$it" }
            val artUrl = metadata.art?.let { "${if (it.startsWith("/")) serverUrl else "$serverUrl/"}$it" }

            // Metadata is published before the player is touched; isPlaying turns true only
            // through the listener.
            _state.value = _state.value.copy(
                title = metadata.title,
                artist = currentArtist,
                isPlaying = false,
                mediaId = metadata.ratingKey,
                artworkUrl = thumbUrl,
                fanartUrl = artUrl
            )
            try {
                val player = ensurePlayer()
                // The player is reused across calls, so the previous item is stopped and cleared
                // before the new one is set.
                player.stop()
                player.clearMediaItems()
                
                val mediaItem = MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(metadata.title)
                            .setArtist(metadata.studio)
                            .setArtworkUri(thumbUrl?.let { Uri.parse(it) })
                            .build()
                    )
                    .build()
                    
                player.setMediaItem(mediaItem)
                
                // Resume support
                metadata.viewOffset?.let { offset ->
                    if (offset > 0) {
                        Log.d("PlexMediaSource", "Resuming Plex media at $offset ms")
                        player.seekTo(offset)
                    }
                }

                player.prepare()
                
                // Short delay before starting playback
                delay(150)
                player.playWhenReady = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("PlexMediaSource", "Failed to setup player", e)
                _state.value = _state.value.copy(artist = "Player Error")
            }
        }
    }

    override fun pause() {
        exoPlayer?.pause()
        // Set right away rather than waiting for the listener callback.
        _state.value = _state.value.copy(isPlaying = false)
    }

    /**
     * Only one item is ever queued, so there is no track navigation.
     */
    override fun next() {}

    override fun previous() {}

    override fun onActive() {}

    override fun seekTo(position: Long) {
        exoPlayer?.seekTo(position)
    }

    /**
     * Cancels any earlier loop so only one runs; the first report goes out immediately, then one
     * every ten seconds while the player reports isPlaying.
     */
    private fun startReportingProgress() {
        reportingJob?.cancel()
        reportingJob = scope.launch {
            while (isActive) {
                exoPlayer?.let { player ->
                    if (player.isPlaying) {
                        currentRatingKey?.let { key ->
                            plexRepository.updateTimeline(
                                ratingKey = key,
                                state = "playing",
                                time = player.currentPosition,
                                duration = player.duration.coerceAtLeast(0)
                            )
                        }
                    }
                }
                delay(10_000)
            }
        }
    }

    /**
     * Position and duration are read synchronously before launching, so the report reflects the
     * moment of stopping even when releasePlayer frees the player right after.
     */
    private fun stopReportingProgress(state: String = "paused") {
        val player = exoPlayer
        val key = currentRatingKey
        if (player != null && key != null) {
            val pos = player.currentPosition
            val dur = player.duration.coerceAtLeast(0)
            scope.launch {
                plexRepository.updateTimeline(key, state, pos, dur)
            }
        }
        reportingJob?.cancel()
        reportingJob = null
    }

    private fun releasePlayer() {
        // Runs first because the final "stopped" report needs the player's position while it still
        // exists.
        stopReportingProgress("stopped")
        // Removing the listener before release keeps late callbacks from writing into the state.
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.clearVideoSurface()
        exoPlayer?.release()
        // Clearing the field makes the next ensurePlayer build a new player.
        exoPlayer = null
        _playerFlow.value = null
        _audioSessionId.value = null
    }

    override fun onInactive() {
        // Cancelling first stops a pending setup from calling prepare or setting playWhenReady on
        // a player that is about to be released.
        playJob?.cancel()
        playJob = null
        pause()
        releasePlayer()
    }
}
