/*
 * Routes playback among five media sources keyed by their ids and exposes the active one's state,
 * with visualizer spectrum data merged in. Collectors started in init push settings into the
 * external-app source, start or stop the visualizer, and fetch lyrics when the track changes. They
 * also map sleep and wake broadcasts from the CAN bus to pause and autoplay. setActiveSource
 * stores each newly chosen id, and autoplay on wake reads that id back to restore the source.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.media.session.MediaController
import androidx.media3.exoplayer.ExoPlayer
import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.data.local.dao.FanartDao
import ch.renridex.drivehub.data.repository.LyricLine
import ch.renridex.drivehub.data.repository.LyricsRepository
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.repository.TvRepository
import ch.renridex.drivehub.data.repository.VideoRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.media.plex.PlexMediaSource
import ch.renridex.drivehub.media.plex.PlexMetadata
import ch.renridex.drivehub.media.plex.PlexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MediaManager(
    private val context: Context,
    private val fanartDao: FanartDao,
    private val radioRepository: RadioRepository,
    private val tvRepository: TvRepository,
    private val videoRepository: VideoRepository,
    private val settingsRepository: SettingsRepository,
    private val plexRepository: PlexRepository,
    private val lyricsRepository: LyricsRepository,
    private val canbusManager: CanbusManager,
    private val entitlementManager: EntitlementManager
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the other collectors
     * launched in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val externalAppSource = ExternalAppMediaSource(context, fanartDao)
    private val radioSource = RadioMediaSource(context, radioRepository, settingsRepository)
    private val tvSource = TvMediaSource(context, tvRepository)
    private val videoSource = VideoMediaSource(context, videoRepository)
    private val plexSource = PlexMediaSource(context, settingsRepository, plexRepository, entitlementManager)
    private val visualizerManager = VisualizerManager(context)
    
    /**
     * Keyed by each source's own id; with mapOf, a duplicate id would keep only the last source
     * listed.
     */
    private val sources = mapOf<String, MediaSource>(
        externalAppSource.id to externalAppSource,
        radioSource.id to radioSource,
        tvSource.id to tvSource,
        videoSource.id to videoSource,
        plexSource.id to plexSource
    )

    private val _sourcesFlow = MutableStateFlow<List<MediaSource>>(sources.values.toList())
    val sourcesFlow = _sourcesFlow.asStateFlow()

    /**
     * Starts on the external-app source. An id missing from sources is still accepted, in which
     * case mediaState falls back to an empty MediaState and the transport calls do nothing.
     */
    private val _activeSourceId = MutableStateFlow<String>(externalAppSource.id)
    val activeSourceId = _activeSourceId.asStateFlow()

    /**
     * flatMapLatest drops the previous source's state flow whenever the id changes. Eager sharing
     * starts collecting at construction, so value is usable before any subscriber appears.
     */
    val mediaState = _activeSourceId.flatMapLatest { id ->
        sources[id]?.state ?: MutableStateFlow(MediaState())
    }.combine(visualizerManager.data) { state, spectrum ->
        state.copy(visualizerData = spectrum)
    }.stateIn(scope, SharingStarted.Eagerly, MediaState())

    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics = _lyrics.asStateFlow()

    private val _plainLyrics = MutableStateFlow<String?>(null)
    val plainLyrics = _plainLyrics.asStateFlow()

    private val _lyricsLoading = MutableStateFlow(false)
    val lyricsLoading = _lyricsLoading.asStateFlow()

    private var lyricsJob: Job? = null
    private var lastMediaId: String? = null

    /**
     * Together these allow at most one autoplay per wake cycle; both are reset by onDeviceWake and
     * onDeviceSleep.
     */
    private var isDeviceAwake = true
    private var isAutoplayTriggered = false

    val tvPlayerFlow: StateFlow<ExoPlayer?> = tvSource.playerFlow
    val videoPlayerFlow: StateFlow<ExoPlayer?> = videoSource.playerFlow
    val plexPlayerFlow: StateFlow<ExoPlayer?> = plexSource.playerFlow

    init {
        scope.launch {
            settingsRepository.autoplayLastSource.collect { enabled ->
                if (enabled && isDeviceAwake && !isAutoplayTriggered) {
                    triggerAutoplay()
                }
            }
        }

        scope.launch {
            settingsRepository.preferredMediaPlayer.collect { pkg ->
                externalAppSource.setPreferredPackage(pkg)
            }
        }

        scope.launch {
            settingsRepository.fanartApiKey.collect { key ->
                externalAppSource.setFanartApiKey(key)
            }
        }

        scope.launch {
            // Pairs each merged state with the active source's audio session id, or null when the
            // id has no source, so the visualizer attaches to the right session.
            combine(mediaState, _activeSourceId.flatMapLatest { id -> sources[id]?.audioSessionId ?: MutableStateFlow(null) }) { state, sessionId -> state to sessionId }
                .collect { (state, sessionId) ->
                    if (state.isPlaying) {
                        visualizerManager.start(sessionId)
                    } else {
                        visualizerManager.stop()
                    }

                    // Track key, e.g. artist "Queen" and title "Innuendo" give "Queen-Innuendo".
                    val currentId = "${state.artist}-${state.title}"
                    // Fetches only once per track key. A state with a title but no artist matches
                    // neither branch, so the previous lyrics are left in place.
                    if (currentId != lastMediaId && state.title != null && state.artist != null) {
                        lastMediaId = currentId
                        fetchLyrics(state.artist, state.title, state.album, state.duration)
                    } else if (state.title == null) {
                        _lyrics.value = emptyList()
                        _plainLyrics.value = null
                        lastMediaId = null
                    }
                }
        }

        // Listen for CANbus events
        scope.launch {
            // Sleep-like and wake-like actions map to the two handlers; any other action is
            // ignored.
            canbusManager.events.collect { intent ->
                when (intent.action) {
                    "android.intent.action.SCREEN_OFF",
                    "android.car.action.ENTER_SLEEP"
                        -> onDeviceSleep()
                    
                    "android.intent.action.SCREEN_ON",
                    "android.car.action.EXIT_SLEEP"
                        -> onDeviceWake()

                    "android.car.action.TURN_OFF_SCREEN" -> onDeviceSleep()
                    "android.car.action.CAR_BOOT_COMPLETED" -> onDeviceWake()
                    "android.car.action.TURN_ON_SCREEN" -> onDeviceWake()
                }
            }
        }
    }

    fun getSources() = sourcesFlow

    /**
     * Returning early avoids repeating onInactive and onActive on the same source. The old source
     * is deactivated before the id changes and the new one activated after, and the id is saved
     * for autoplay.
     */
    fun setActiveSource(sourceId: String) {
        if (_activeSourceId.value == sourceId) return
        
        sources[_activeSourceId.value]?.onInactive()
        _activeSourceId.value = sourceId
        sources[sourceId]?.onActive()

        scope.launch {
            settingsRepository.setLastActiveSourceId(sourceId)
        }
    }

    /**
     * Each transport call goes to whichever source is active at call time and yields null when the
     * active id has no source.
     */
    fun play() = sources[_activeSourceId.value]?.play()
    fun pause() = sources[_activeSourceId.value]?.pause()
    fun next() = sources[_activeSourceId.value]?.next()
    fun previous() = sources[_activeSourceId.value]?.previous()
    fun seekTo(position: Long) = sources[_activeSourceId.value]?.seekTo(position)
    
    fun setPreferredPackage(packageName: String?) = externalAppSource.setPreferredPackage(packageName)
    fun setFanartApiKey(key: String?) = externalAppSource.setFanartApiKey(key)
    fun onSessionsChanged(controllers: List<MediaController>) = externalAppSource.onSessionsChanged(controllers)

    /**
     * Switches source only when needed, so onActive is not re-run for a station change within
     * radio.
     */
    fun playRadioStation(stationId: Long) {
        if (_activeSourceId.value != radioSource.id) {
            setActiveSource(radioSource.id)
        }
        radioSource.playStation(stationId)
    }

    fun playTvStation(stationId: Long) {
        if (_activeSourceId.value != tvSource.id) {
            setActiveSource(tvSource.id)
        }
        tvSource.playStation(stationId)
    }

    fun playVideo(videoId: Long) {
        if (_activeSourceId.value != videoSource.id) {
            setActiveSource(videoSource.id)
        }
        videoSource.playVideo(videoId)
    }

    fun playPlexMedia(metadata: PlexMetadata) {
        if (_activeSourceId.value != plexSource.id) {
            setActiveSource(plexSource.id)
        }
        plexSource.playMedia(metadata)
    }

    fun getTvPlayer() = tvSource.playerFlow.value
    fun getVideoPlayer() = videoSource.playerFlow.value
    fun getPlexPlayer() = plexSource.playerFlow.value

    /**
     * Clearing the flag lets this wake cycle autoplay once; the setting is read a single time with
     * first() rather than collected.
     */
    fun onDeviceWake() {
        isDeviceAwake = true
        isAutoplayTriggered = false // Reset flag for the new cycle
        scope.launch {
            if (settingsRepository.autoplayLastSource.first()) {
                triggerAutoplay()
            }
        }
    }

    /**
     * Pauses only the currently active source.
     */
    fun onDeviceSleep() {
        isDeviceAwake = false
        isAutoplayTriggered = false
        pause()
    }

    /**
     * The early return covers repeat calls after a stored id was found; the flag is set inside the
     * coroutine and only when an id exists, so with no saved id, later triggers keep trying.
     */
    private fun triggerAutoplay() {
        if (isAutoplayTriggered) return

        scope.launch {
            val lastId = settingsRepository.lastActiveSourceId.first()
            if (lastId != null) {
                isAutoplayTriggered = true
                setActiveSource(lastId)
                // Wait before starting playback on the restored source
                delay(2000)
                play()
            }
        }
    }

    private fun fetchLyrics(artist: String, title: String, album: String?, duration: Long) {
        lyricsJob?.cancel()
        // LAZY start makes sure lyricsJob holds this job before its body runs, which the identity
        // check in finally depends on.
        lyricsJob = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            _lyricsLoading.value = true
            try {
                val response = lyricsRepository.fetchLyrics(artist, title, album, duration)
                // Ensure we are still on the same song
                if ("$artist-$title" != lastMediaId) return@launch
                
                // Synced lyrics take priority; plain text is used only when no synced text exists,
                // and each branch clears the other flow.
                if (response == null) {
                    _lyrics.value = emptyList()
                    _plainLyrics.value = null
                } else if (response.syncedLyrics != null) {
                    _lyrics.value = lyricsRepository.parseSyncedLyrics(response.syncedLyrics)
                    _plainLyrics.value = null
                } else {
                    _lyrics.value = emptyList()
                    _plainLyrics.value = response.plainLyrics
                }
            } finally {
                // Only the latest job clears the loading flag, so a cancelled earlier fetch cannot
                // switch it off while a newer one is still running.
                if (lyricsJob === coroutineContext[Job]) _lyricsLoading.value = false
            }
        }
        lyricsJob?.start()
    }
}
