/*
 * Checks lyric lookup for a track another app is playing. A local LrcLibServer serves .lrc files
 * from a temporary folder, and FixedHosts routes the app's lyrics host to it. The track comes from
 * a shadow media session seen through MediaSessionService. The checks cover MediaManager's lyrics,
 * plainLyrics and lyricsLoading flows and the server's request log, and the second test calls the
 * LRC parser directly.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import ch.renridex.drivehub.data.repository.LyricLine
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.session
import ch.renridex.drivehub.media.MediaTestSupport.tempDir
import ch.renridex.drivehub.media.MediaTestSupport.waitUntil
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.fixedhosts.FixedHosts
import stubs.lyrics.LrcLibServer
import java.io.File

/** Lyrics for the playing track, fetched from the lyrics service, cached, as synced lines. */
@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    companion object {
        // The app asks the fixed https://lrclib.net; FixedHosts sends that to the LrcLibServer here.
        @BeforeClass @JvmStatic fun redirect() = FixedHosts.install()
        @AfterClass @JvmStatic fun restore() = FixedHosts.restore()
    }

    /**
     * A getter, so each access uses the current test's application container.
     */
    private val media get() = app.container.mediaManager
    private lateinit var lyrics: LrcLibServer

    @Before fun startLyricsService() {
        val dir = tempDir("lrc")
        // [length:03:00] is 180 s, the duration in the expected request; the line with two time
        // tags gives two lines.
        File(dir, "song-b.lrc").writeText(
            "[ar:Artist A]\n[ti:Song B]\n[al:Album C]\n[length:03:00]\n" +
                "[00:01.00]Hello\n[00:02.50]World\n[00:04.00][00:08.00]Again\n"
        )
        // No time tags, so this file yields plain lyrics only.
        File(dir, "Artist A - Plain Song.lrc").writeText("Only words\nno times\n")
        lyrics = LrcLibServer(dir, tls = FixedHosts.serverContext).start()
        FixedHosts.route("lrclib.net", lyrics.port)
    }

    @After fun stopLyricsService() {
        lyrics.stop()
        MediaTestSupport.resetSettings()
    }

    @Test
    fun syncedLyricsOfThePlayingTrackAreFetchedOnceThenCached() {
        val msm = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        Robolectric.buildService(MediaSessionService::class.java).create().get().onListenerConnected()
        val player = session("com.spotify.music", "Song B", "Artist A", playing = true)
        shadowOf(msm).addController(player)

        waitUntil("synced lines") { media.lyrics.value.isNotEmpty() }
        // Tag times become milliseconds: [00:02.50] gives 2 500, and the doubled tag gives "Again"
        // at 4 000 and at 8 000, with the list ordered by time.
        assertEquals(
            listOf(LyricLine(1_000, "Hello"), LyricLine(2_500, "World"), LyricLine(4_000, "Again"), LyricLine(8_000, "Again")),
            media.lyrics.value
        )
        // One request; the track's 180 000 ms duration is sent as 180 seconds.
        assertEquals(listOf("/api/get?artist_name=Artist A&track_name=Song B&duration=180"), lyrics.requests)

        // A track with plain lyrics only, then one the service does not know.
        nowPlaying(player, "Plain Song", "Artist A")
        waitUntil("plain lyrics") { media.plainLyrics.value == "Only words\nno times" }
        // With plain lyrics only, the synced list is empty, and the file's trailing newline is
        // gone from the plain text.
        assertEquals(emptyList<LyricLine>(), media.lyrics.value)
        nowPlaying(player, "Unknown Song", "Artist A")
        // Three requests (Song B, Plain Song, this one) plus loading finished mean the miss has
        // been handled, so both results can be checked.
        waitUntil("the unknown track asked for") { lyrics.requests.size == 3 && !media.lyricsLoading.value }
        assertEquals(emptyList<LyricLine>(), media.lyrics.value)
        assertNull(media.plainLyrics.value)

        // Back to the first track: its lyrics come from the cache, the service is not asked again.
        nowPlaying(player, "Song B", "Artist A")
        waitUntil("synced lines again") { media.lyrics.value.size == 4 }
        assertEquals(3, lyrics.requests.size)
    }

    @Test
    fun lrcTextBecomesLinesSortedByTime() {
        val lines = app.container.lyricsRepository.parseSyncedLyrics(
            "[ar:Someone]\n[length: 03:25]\n" +
                "[00:10.5]tenths\r\n" +
                "[00:02.05][00:20.050]two tags\n" +
                "[01:02:34]colon before the hundredths\n" +
                "  [00:05]  no fraction  \n" +
                "not a lyric line\n" +
                "text before [00:30.00] a tag\n" +
                "[00:40.00]\n"
        )
        // Tag lines such as [ar:] and [length:] are dropped. "[00:10.5]" is 10 500 ms, so one
        // fraction digit is tenths, while "[00:20.050]" is 20 050 ms and "[01:02:34]" is 62 340
        // ms. Spaces and \r are trimmed, lines without a leading tag are dropped, and a tag with
        // no text gives an empty line.
        assertEquals(
            listOf(
                LyricLine(2_050, "two tags"),
                LyricLine(5_000, "no fraction"),
                LyricLine(10_500, "tenths"),
                LyricLine(20_050, "two tags"),
                LyricLine(40_000, ""),
                LyricLine(62_340, "colon before the hundredths"),
            ),
            lines
        )
    }

    /** The other app moves on to another track, as its session reports it. */
    private fun nowPlaying(player: android.media.session.MediaController, title: String, artist: String) {
        val metadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000)
            .build()
        // setMetadata changes what the controller returns and executeOnMetadataChanged runs its
        // registered callbacks, so later reads agree with what the callbacks were told.
        shadowOf(player).setMetadata(metadata)
        shadowOf(player).executeOnMetadataChanged(metadata)
    }
}
