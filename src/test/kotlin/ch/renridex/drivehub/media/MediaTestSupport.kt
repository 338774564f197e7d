package ch.renridex.drivehub.media

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.StartProgram
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.radio.RadioStreamServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CompletableFuture

/** Shared by the media, lyrics, Plex, voice and weather tests. */
internal object MediaTestSupport {
    val app: DriveHubApplication get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper (100 ms steps) and lets the program's other threads work until [done]. */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what" + (state()?.let { "; now: $it" } ?: ""))
            StartProgram.runFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Runs [block] on another thread and waits for it with the main looper running, so that work
     * the program posts to the main thread meanwhile is not stuck behind the wait.
     */
    fun <T> io(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.get()
    }

    fun tempDir(name: String): File = Files.createTempDirectory("drivehub-$name").toFile().also { dir ->
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
    }

    /** A radio stream server with one station file "<name>.wav" whose ICY titles are [titles]. */
    fun radioServer(name: String, vararg titles: String): RadioStreamServer {
        val dir = tempDir("radio")
        // Robolectric's audio track plays as fast as it is fed; at 8 kHz the player fetched a minute
        // of audio per load and could stay buffering between loads, at 48 kHz it keeps up.
        RadioStreamServer.writeTone(File(dir, "$name.wav"), rate = 48000)
        if (titles.isNotEmpty()) File(dir, "$name.titles").writeText(titles.joinToString("\n"))
        return RadioStreamServer(dir).start()
    }

    /** A session of another app ([pkg]) as Robolectric's media session stand-in reports it. */
    fun session(pkg: String, title: String, artist: String, playing: Boolean): MediaController {
        val controller = MediaSession(app, pkg).controller
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000)
                .build()
        )
        val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
        return controller
    }

    /**
     * Puts back every setting these tests change. The settings DataStore is held by a top-level
     * delegate, so under Robolectric it outlives a test's application and the next test (of any
     * class) would see the values.
     */
    fun resetSettings() = io {
        val s = app.container.settingsRepository
        s.setDebugEntitlementMode(null)
        s.setAutoplayLastSource(false)
        s.setPreferredMediaPlayer(null)
        s.setLastActiveSourceId(null)
        s.setLastRadioStationId(null)
        s.setHomeAddress(null)
        s.setUseInternalVoice(true)
        s.setExternalVoiceMode("AUTO_TRY_ALL")
        s.setLastSuccessfulVoiceLocale(null)
        s.setWeatherManualLocation("")
        s.setPlexToken(null)
        s.setPlexServerUrl("https://media-server.example:443")
    }

    /** Adds a radio station in the user's list and returns its id. */
    fun addRadioStation(name: String, url: String, icon: String? = null): Long = io {
        app.container.radioRepository.addStation("MY", name, url, icon)
        app.container.radioRepository.getAllStations().last { it.name == name }.id
    }
}
