/*
 * Plays radio, TV and video through MediaManager against local RadioStreamServer instances, then
 * checks mediaState, activeSourceId and the saved settings. Other apps' sessions enter through
 * MediaSessionService and the shadow MediaSessionManager. The visualizer is reached by reflection
 * and fed through ShadowVisualizer. After each test the active source is switched away, and then
 * every server started with stream() is stopped.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.content.Intent
import android.media.audiofx.Visualizer
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaTestSupport.addRadioStation
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.io
import ch.renridex.drivehub.media.MediaTestSupport.radioServer
import ch.renridex.drivehub.media.MediaTestSupport.session
import ch.renridex.drivehub.media.MediaTestSupport.waitUntil
import ch.renridex.drivehub.data.local.entity.VideoEntity
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVisualizer
import stubs.fixedhosts.FixedHosts
import stubs.radio.RadioStreamServer
import java.time.Duration

/** Radio, TV, video, other apps' sessions, autoplay of the last source, visualizer. */
@RunWith(RobolectricTestRunner::class)
class MediaSourcesTest {
    companion object {
        // No stream may leave this machine: plain http and https to other hosts get 403 from here.
        @BeforeClass @JvmStatic fun guard() = FixedHosts.install()
        @AfterClass @JvmStatic fun unguard() = FixedHosts.restore()
    }

    /**
     * Getters, so every access uses the current test's application container.
     */
    private val media get() = app.container.mediaManager
    private val settings get() = app.container.settingsRepository
    private val servers = mutableListOf<RadioStreamServer>()

    /**
     * Switch away, let 200 ms run for the release, then stop the servers and reset the settings
     * for the next test.
     */
    @After fun stop() {
        // Switching away releases the sources' players and media sessions (media3 keeps session
        // ids in a static registry, which outlives one test's application).
        media.setActiveSource("EXTERNAL_APP_SOURCE")
        StartProgram.runFor(Duration.ofMillis(200))
        servers.forEach { it.stop() }
        MediaTestSupport.resetSettings()
    }

    private fun stream(name: String, vararg titles: String) = radioServer(name, *titles).also { servers += it }

    @Test
    fun radioStationPlaysThroughTheMediaManagerWithItsStationMetadata() {
        val radio = stream("testfm", "Artist One - Song One")
        val icon = "http://127.0.0.1:${radio.port}/logo.png"
        // The stream and the logo are served by the same local server; the returned id is the one
        // played and saved.
        val id = addRadioStation("Test FM", "http://127.0.0.1:${radio.port}/testfm.wav", icon)

        // Goes through the action executor rather than calling MediaManager directly.
        app.container.actionExecutor.execute(listOf(Action.PlayRadio(id)))

        // For radio, the title sent in the stream lands in artist, while title keeps the station
        // name.
        waitUntil("the stream's ICY title", state = { media.mediaState.value }) { media.mediaState.value.artist == "Artist One - Song One" }
        val state = media.mediaState.value
        assertEquals("RADIO_SOURCE", media.activeSourceId.value)
        assertEquals(MediaSourceType.RADIO, state.sourceType)
        assertEquals("Test FM", state.title)
        assertEquals(icon, state.artworkUrl)
        assertTrue(state.isPlaying)
        // The request list is the failure message.
        assertTrue(radio.requests.toString(), "/testfm.wav" in radio.requests)
        // io runs the settings reads; both the station and the radio source are saved as the last
        // played.
        assertEquals(id, io { settings.lastRadioStationId.first() })
        assertEquals("RADIO_SOURCE", io { settings.lastActiveSourceId.first() })
    }

    @Test
    fun aStreamTheServerDoesNotHaveShowsAnHttpError() {
        val radio = stream("testfm")
        // The server has no gone.wav, so the station title stays, artist carries the error and
        // playback stops.
        val id = addRadioStation("Gone FM", "http://127.0.0.1:${radio.port}/gone.wav")

        media.playRadioStation(id)

        waitUntil("the error label") { media.mediaState.value.artist == "HTTP Error" }
        assertEquals("Gone FM", media.mediaState.value.title)
        assertFalse(media.mediaState.value.isPlaying)
    }

    @Test
    fun visualizerTurnsThePlayingAudioInto64BarsAndClearsThemOnPause() {
        val radio = stream("testfm")
        media.playRadioStation(addRadioStation("Test FM", "http://127.0.0.1:${radio.port}/testfm.wav"))
        waitUntil("radio playing") { media.mediaState.value.isPlaying }

        // The device's visualizer effect on the player's audio session: Robolectric's stand-in,
        // fed with an FFT whose lowest eighth is ten times louder than the rest. (A rebuffer
        // restarts the visualizer, so this is repeated until the bars arrive.)
        waitUntil("bars in the media state", state = { "playing=${media.mediaState.value.isPlaying} session=${media.sourcesFlow.value.first { it.id == "RADIO_SOURCE" }.audioSessionId.value} visualizer=${visualizerOf(media)}" }) {
            val visualizer = visualizerOf(media)
            if (visualizer != null) {
                val shadow: ShadowVisualizer = shadowOf(visualizer)
                shadow.setState(Visualizer.STATE_INITIALIZED)
                visualizer.captureSize = 1024 // the platform's default capture size; the stand-in starts at 0
                shadow.setState(Visualizer.STATE_ENABLED)
                shadow.setSource(object : ShadowVisualizer.VisualizerSource {
                    override fun getFft(fft: ByteArray): Int {
                        // With 1 024 bytes, indices 0 to 127 hold 100 and the other 896 hold 10.
                        for (i in fft.indices) fft[i] = (if (i < fft.size / 8) 100 else 10).toByte()
                        return Visualizer.SUCCESS
                    }
                })
                shadow.triggerDataCapture()
                shadowOf(Looper.getMainLooper()).idle()
            }
            media.mediaState.value.visualizerData.isNotEmpty()
        }
        val bars = media.mediaState.value.visualizerData
        // 64 bars from 1 024 bytes: the loud first eighth becomes bars 0 to 7.
        assertEquals(64, bars.size)
        // Loudest band normalised to 1 -> 30*log10(101)^1.3; a tenth -> 30*log10(11)^1.3.
        (0 until 8).forEach { assertEquals(74.076f, bars[it], 0.01f) }
        (8 until 64).forEach { assertEquals(31.624f, bars[it], 0.01f) }

        media.pause()
        // Pause empties the bars instead of keeping the last capture.
        waitUntil("bars cleared after pause") { media.mediaState.value.visualizerData.isEmpty() }
    }

    @Test
    fun otherAppsSessionsReachTheMediaStateThroughTheListenerService() {
        // The shadow of this service lets the test add controllers as if other apps had opened
        // sessions.
        val msm = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // The program's notification listener, connected as the system would connect it.
        val service = Robolectric.buildService(MediaSessionService::class.java).create().get()
        service.onListenerConnected()

        shadowOf(msm).addController(session("com.other.player", "Other Song", "Other Artist", playing = false))
        // A lone paused session is still shown, and the active source switches to
        // EXTERNAL_APP_SOURCE.
        waitUntil("the only session shown") { media.mediaState.value.title == "Other Song" }
        assertEquals("EXTERNAL_APP_SOURCE", media.activeSourceId.value)
        assertEquals("com.other.player", media.mediaState.value.playerPackage)
        assertFalse(media.mediaState.value.isPlaying)

        // A playing session wins over a paused one; this app's own session is never followed.
        val spotify = session("com.spotify.music", "Song", "Artist", playing = true)
        shadowOf(msm).addController(spotify)
        // The own-package session plays too, yet "Song" is the one shown.
        shadowOf(msm).addController(session(app.packageName, "Own", "Own", playing = true))
        waitUntil("the playing session shown") { media.mediaState.value.title == "Song" }
        assertEquals("Artist", media.mediaState.value.artist)
        assertTrue(media.mediaState.value.isPlaying)
        // session() reports 180 000 ms as the track's duration.
        assertEquals(180_000L, media.mediaState.value.duration)

        // Its later changes arrive through the session callbacks.
        val paused = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 42_000, 0f).build()
        shadowOf(spotify).setPlaybackState(paused)
        // The state is set on the controller and then its callbacks are run with it, as the
        // platform would notify them.
        shadowOf(spotify).executeOnPlaybackStateChanged(paused)
        waitUntil("pause shown") { !media.mediaState.value.isPlaying }
        assertEquals(42_000L, media.mediaState.value.position)

        // The preferred player (a setting) wins over any other.
        io { settings.setPreferredMediaPlayer("com.other.player") }
        waitUntil("the preferred player's session shown") { media.mediaState.value.title == "Other Song" }
    }

    @Test
    fun autoplayStartsTheLastSourceAgainWhenTheCarWakesUp() {
        val radio = stream("testfm")
        media.playRadioStation(addRadioStation("Test FM", "http://127.0.0.1:${radio.port}/testfm.wav"))
        waitUntil("radio playing") { media.mediaState.value.isPlaying }

        // The car's sleep broadcast pauses the radio; autoplay is turned on only afterwards.
        app.sendBroadcast(Intent("android.car.action.ENTER_SLEEP"))
        waitUntil("paused for sleep") { !media.mediaState.value.isPlaying }
        io { settings.setAutoplayLastSource(true) }
        // Three seconds asleep with autoplay on must start nothing.
        StartProgram.runFor(Duration.ofSeconds(3))
        assertFalse("nothing plays while asleep", media.mediaState.value.isPlaying)
        // Snapshot of the request count: the wake must request the stream again.
        val requestsBefore = radio.requests.size

        app.sendBroadcast(Intent("android.car.action.EXIT_SLEEP"))

        waitUntil("radio playing again after wake, its stream asked for anew") {
            media.mediaState.value.isPlaying && radio.requests.size > requestsBefore
        }
        assertEquals("RADIO_SOURCE", media.activeSourceId.value)
        assertEquals("Test FM", media.mediaState.value.title)
    }

    @Test
    fun tvAndVideoTakeOverFromTheRadioAndReleaseThePreviousPlayer() {
        val server = stream("testfm")
        media.playRadioStation(addRadioStation("Test FM", "http://127.0.0.1:${server.port}/testfm.wav"))
        waitUntil("radio playing") { media.mediaState.value.isPlaying }

        // TV reuses the radio's wav endpoint; the new station's id is read back as the last one
        // named "Test TV".
        val tvId = io {
            app.container.tvRepository.addStation("Test TV", "http://127.0.0.1:${server.port}/testfm.wav")
            app.container.tvRepository.getAllStations().last { it.name == "Test TV" }.id
        }
        app.container.actionExecutor.execute(listOf(Action.PlayTv(tvId)))
        waitUntil("tv playing") { media.activeSourceId.value == "TV_SOURCE" && media.mediaState.value.isPlaying }
        assertEquals("Test TV", media.mediaState.value.title)
        // The TV start stops the radio source, and tvPlayerFlow is set while TV plays.
        assertFalse(media.sourcesFlow.value.first { it.id == "RADIO_SOURCE" }.state.value.isPlaying)
        assertTrue(media.tvPlayerFlow.value != null)

        // insertVideo returns the row id, which the media state reports as a string mediaId.
        val videoId = io { app.container.videoRepository.insertVideo(VideoEntity(name = "Test Clip", videoUrl = "http://127.0.0.1:${server.port}/testfm.wav")) }
        app.container.actionExecutor.execute(listOf(Action.PlayVideo(videoId)))
        waitUntil("video playing") { media.activeSourceId.value == "VIDEO_SOURCE" && media.mediaState.value.isPlaying }
        assertEquals("Test Clip", media.mediaState.value.title)
        assertEquals(videoId.toString(), media.mediaState.value.mediaId)
        // Switching to video clears the TV player.
        assertNull(media.tvPlayerFlow.value)
    }

    /** The Visualizer the media manager attached to the playing source's audio session. */
    private fun visualizerOf(manager: MediaManager): Visualizer? {
        // The private fields "visualizerManager" and "visualizer" are read by reflection, so
        // renaming either breaks this helper; it returns null while no visualizer is attached.
        val vm = MediaManager::class.java.getDeclaredField("visualizerManager").apply { isAccessible = true }.get(manager)
        return vm.javaClass.getDeclaredField("visualizer").apply { isAccessible = true }.get(vm) as Visualizer?
    }
}
