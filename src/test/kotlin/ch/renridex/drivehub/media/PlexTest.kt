/*
 * Runs the Plex integration end to end against a local PlexMediaServer and a PlexTvStandIn that
 * the app reaches through FixedHosts. Each test first calls linkedViewModel, which saves the
 * server URL, fetches a PIN, links that PIN on the plex.tv side and waits for the libraries. It
 * then covers browsing, search, continue watching, artwork, playback, the playlist or a URL
 * without scheme. The library is a temporary folder built in startPlex. Assertions read
 * server.requests, which records each request's path, query, headers and token, and the state
 * flows of PlexViewModel and the media manager, polled with waitUntil.
 */
package ch.renridex.drivehub.media

import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.io
import ch.renridex.drivehub.media.MediaTestSupport.tempDir
import ch.renridex.drivehub.media.MediaTestSupport.waitUntil
import ch.renridex.drivehub.media.plex.PlexAuthState
import ch.renridex.drivehub.media.plex.PlexMetadata
import ch.renridex.drivehub.media.plex.PlexViewModel
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.fixedhosts.FixedHosts
import stubs.plex.PlexMediaServer
import stubs.plex.PlexTvStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/** Plex linked by PIN; libraries, browsing, continue watching, search, playback, timeline, artwork token. */
@RunWith(RobolectricTestRunner::class)
class PlexTest {
    /**
     * The routing is installed once before the first test of the class and removed once after the
     * last, so startPlex only adds a route for each new PlexTvStandIn port.
     */
    companion object {
        // plex.tv is fixed in the code: FixedHosts sends it to the PIN stand-in here.
        @BeforeClass @JvmStatic fun redirect() = FixedHosts.install()
        @AfterClass @JvmStatic fun restore() = FixedHosts.restore()
    }

    /**
     * Set again for each test in startPlex and stopped in stopPlex, so no test sees another test's
     * requests.
     */
    private lateinit var plexTv: PlexTvStandIn
    private lateinit var server: PlexMediaServer
    /**
     * Getters rather than stored values, so each access goes through the container of the current
     * test's application.
     */
    private val settings get() = app.container.settingsRepository
    private val media get() = app.container.mediaManager

    @Before fun startPlex() {
        val library = tempDir("plex")
        File(library, "Movies").mkdirs()
        // The film gets 4096 bytes counting up and wrapping at 256, while Sintel gets 2048 zero
        // bytes and the song 1024.
        File(library, "Movies/Big Buck Bunny.mp4").writeBytes(ByteArray(4096) { it.toByte() })
        // An 8x8 PNG with the same base name as the film; the artwork test loads it through the
        // thumb path the server reports.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(library, "Movies/Big Buck Bunny.png"))
        File(library, "Movies/Sintel.mp4").writeBytes(ByteArray(2048))
        File(library, "Music").mkdirs()
        File(library, "Music/Bunny Song.mp3").writeBytes(ByteArray(1024))
        // The order matters: plex.tv must be started and routed before the media server is built,
        // because the server checks tokens with plexTv::isValidToken.
        plexTv = PlexTvStandIn(tls = FixedHosts.serverContext).start()
        FixedHosts.route("plex.tv", plexTv.port)
        server = PlexMediaServer(library, plexTv::isValidToken).start()
    }

    @After fun stopPlex() {
        // The source is switched away and the looper run for 200 ms before the servers stop, so
        // the player can stop and its requests can still reach a running server.
        media.setActiveSource("EXTERNAL_APP_SOURCE")
        StartProgram.runFor(Duration.ofMillis(200))
        server.stop()
        plexTv.stop()
        // Puts back the server URL, token and debug entitlement mode that these tests change.
        MediaTestSupport.resetSettings()
    }

    @Test
    fun linkedByPinTheLibrariesCanBeBrowsedSearchedAndContinued() {
        val vm = linkedViewModel()

        // The libraries are compared as (title, type) pairs in order, so the Music folder is
        // expected to be offered as type "artist".
        assertEquals(listOf("Movies" to "movie", "Music" to "artist"), vm.libraries.value.map { it.title to it.type })
        // The DataStore flow is read through io so that main-thread work keeps running while the
        // token is awaited.
        val token = io { settings.plexToken.first() }
        assertTrue(plexTv.isValidToken(token))

        // Loading is asynchronous: content is empty or stale until the wait below sees both films.
        vm.loadLibraryContent(vm.libraries.value.first { it.title == "Movies" }.key)
        waitUntil("the movies") { vm.content.value.size == 2 }
        val bunny = vm.content.value.first { it.title == "Big Buck Bunny" }
        assertEquals("/library/metadata/${bunny.ratingKey}/thumb", bunny.thumb)
        // The double single() fails unless the film has exactly one media entry with exactly one
        // part.
        assertEquals("/library/parts/${bunny.ratingKey}/Big Buck Bunny.mp4", bunny.media!!.single().part!!.single().key)

        vm.search("bunny")
        // The search spans both libraries: "bunny" matches one film and one song, and Sintel must
        // not appear.
        waitUntil("search results") { vm.content.value.map { it.title }.toSet() == setOf("Big Buck Bunny", "Bunny Song") }

        // Another Plex player stopped the film after a minute; it is offered to continue.
        assertEquals(200, get("${server.url}/:/timeline?ratingKey=${bunny.ratingKey}&state=stopped&time=60000&duration=600000", token))
        // The report sent just before gives time 60000 of duration 600000, so the expected
        // viewOffset is 60_000.
        vm.loadContinueWatching()
        waitUntil("continue watching") { vm.continueWatching.value.isNotEmpty() }
        assertEquals(listOf("Big Buck Bunny" to 60_000L), vm.continueWatching.value.map { it.title to it.viewOffset })
        // Every request the server recorded, including the one sent by get, must carry the linked
        // token and a client identifier header.
        assertTrue(server.requests.all { it.token == token && it.headers["x-plex-client-identifier"] != null })
    }

    @Test
    fun artworkLoadedFromThePlexServerCarriesTheTokenAndNoOtherHostGetsIt() {
        val vm = linkedViewModel()
        val token = io { settings.plexToken.first() }
        vm.loadLibraryContent(vm.libraries.value.first { it.title == "Movies" }.key)
        waitUntil("the movies") { vm.content.value.isNotEmpty() }
        val thumb = vm.content.value.first { it.title == "Big Buck Bunny" }.thumb!!

        // Through the app's own image loader (DriveHubApplication.newImageLoader), as the launcher loads artwork.
        val result = io { app.imageLoader.execute(ImageRequest.Builder(app).data(server.url + thumb).build()) }
        // The result's text is the failure message, so an error result shows its cause.
        assertTrue(result.toString(), result is SuccessResult)
        assertEquals(token, server.requests.last { it.path == thumb }.token)

        // Same server under another host name: not the configured Plex host, so no token.
        io { app.imageLoader.execute(ImageRequest.Builder(app).data("http://localhost:${server.port}$thumb").build()) }
        // Same port and thumb path, but a host name other than the one in server.url; the last
        // recorded request for that path must have no token.
        assertNull(server.requests.last { it.path == thumb }.token)
    }

    @Test
    fun playbackNeedsProThenReportsTheTimelineToTheServer() {
        val vm = linkedViewModel()
        vm.loadLibraryContent(vm.libraries.value.first { it.title == "Movies" }.key)
        waitUntil("the movies") { vm.content.value.isNotEmpty() }
        val bunny: PlexMetadata = vm.content.value.first { it.title == "Big Buck Bunny" }

        // Without Pro, playback only switches the source: the artist field shows the upgrade
        // message and no /video/ request may reach the server.
        media.playPlexMedia(bunny)
        waitUntil("the Pro gate") { media.mediaState.value.artist == "Upgrade to Pro" }
        assertEquals("PLEX_SOURCE", media.activeSourceId.value)
        assertTrue(server.requests.none { it.path.startsWith("/video/") })

        // Test-only: Pro through the debug setting; the billing stand-in still answers unpaid.
        io { settings.setDebugEntitlementMode("Pro") }
        // The same call after the debug setting; the film counts as loaded once mediaId equals its
        // ratingKey.
        media.playPlexMedia(bunny)
        waitUntil("the film loaded") { media.mediaState.value.mediaId == bunny.ratingKey }
        val state = media.mediaState.value
        assertEquals("Big Buck Bunny", state.title)
        assertEquals(server.url + bunny.thumb, state.artworkUrl)
        // The state lambda puts the current mediaState into the timeout message.
        waitUntil("the stream asked for", state = { media.mediaState.value }) {
            server.requests.any { it.path == "/video/:/transcode/universal/start.m3u8" }
        }
        val start = server.requests.first { it.path == "/video/:/transcode/universal/start.m3u8" }
        // The transcode request names the item by its metadata key in the path query parameter.
        assertEquals(bunny.key, start.query["path"])
        assertEquals(io { settings.plexToken.first() }, start.token)

        // Leaving the Plex source stops the player, which tells the server where it stopped.
        media.setActiveSource("EXTERNAL_APP_SOURCE")
        // The report is sent asynchronously once the Plex source is left, so it is waited for and
        // not read at once.
        waitUntil("the timeline report") { server.requests.any { it.path == "/:/timeline" } }
        val timeline = server.requests.last { it.path == "/:/timeline" }
        assertEquals(bunny.ratingKey, timeline.query["ratingKey"])
        assertEquals("stopped", timeline.query["state"])
    }

    @Test
    fun aFilmAddedToThePlaylistPlaysFromTheServerWithTheToken() {
        val vm = linkedViewModel()
        vm.loadLibraryContent(vm.libraries.value.first { it.title == "Movies" }.key)
        waitUntil("the movies") { vm.content.value.isNotEmpty() }
        val sintel = vm.content.value.first { it.title == "Sintel" }

        // Test-only: Pro through the debug setting, as the launcher adds Plex items for Pro alone.
        io { settings.setDebugEntitlementMode("Pro") }
        // The launcher view model comes from the same factory; its playlist entry is written to
        // the video repository, which is polled until it appears.
        AppViewModelFactory(app).create(LauncherViewModel::class.java).addPlexToPlaylist(sintel)
        waitUntil("the playlist entry") { io { app.container.videoRepository.getAllVideos() }.any { it.name == "Sintel" } }
        val video = io { app.container.videoRepository.getAllVideos() }.single { it.name == "Sintel" }

        // Playback runs through the action executor as a PlayVideo action; success is a
        // /library/parts/ request that carries a token plex.tv accepts.
        app.container.actionExecutor.execute(listOf(Action.PlayVideo(video.id)))
        waitUntil("the film asked for", state = { server.requests.map { it.path to it.token } }) {
            server.requests.any { it.path.startsWith("/library/parts/") && plexTv.isValidToken(it.token) }
        }
    }

    @Test
    fun aServerUrlWithoutSchemeEmptiesTheListsInsteadOfFailing() {
        val vm = linkedViewModel()
        vm.loadLibraryContent(vm.libraries.value.first { it.title == "Movies" }.key)
        waitUntil("the movies") { vm.content.value.isNotEmpty() }

        // The URL is saved as given, without scheme, as the next wait confirms.
        vm.updateServerUrl("localhost:${server.port}")
        waitUntil("server URL saved") { io { settings.plexServerUrl.first() } == "localhost:${server.port}" }
        vm.loadLibraries()
        // Both conditions are needed: the lists must be emptied and loading must have finished, so
        // the wait ends only after the failing request is handled.
        waitUntil("no libraries") { vm.libraries.value.isEmpty() && !vm.isLoading.value }
        vm.search("bunny")
        waitUntil("no results") { vm.content.value.isEmpty() && !vm.isLoading.value }
    }

    /** The Plex settings' view model, with the server URL set and linked through a PIN the user entered. */
    private fun linkedViewModel(): PlexViewModel {
        // A new view model on each call, created through the app's factory.
        val vm = AppViewModelFactory(app).create(PlexViewModel::class.java)
        vm.updateServerUrl(server.url)
        waitUntil("server URL saved") { io { settings.plexServerUrl.first() } == server.url }
        vm.startLinking()
        // The PIN code is only readable while authState is Linking.
        waitUntil("a PIN from plex.tv") { vm.authState.value is PlexAuthState.Linking }
        // The user enters the shown code at plex.tv/link.
        assertTrue(plexTv.link((vm.authState.value as PlexAuthState.Linking).code))
        // A shorter limit than the 30 s default, covering the PIN poll and the first library load.
        waitUntil("linked and libraries loaded", 20_000) {
            vm.authState.value == PlexAuthState.Authenticated && vm.libraries.value.isNotEmpty()
        }
        return vm
    }

    /** A request from another Plex client straight to the server. */
    private fun get(url: String, token: String?): Int {
        // Opened with NO_PROXY, sending the same headers as the app so the server records it like
        // any client; the status code is returned after disconnecting.
        val c = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.setRequestProperty("X-Plex-Token", token)
        c.setRequestProperty("X-Plex-Client-Identifier", "another-player")
        return c.responseCode.also { c.disconnect() }
    }
}
