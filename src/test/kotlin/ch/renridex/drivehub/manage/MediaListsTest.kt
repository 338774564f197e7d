/*
 * Drives the radio, TV and video editor screens through ManageScreens and checks each change by
 * reading the repositories, not the screen. Each test calls start() first. Saves reach the
 * database asynchronously, so every check polls with waitUntil. The radio test also switches the
 * active list in the media settings, to show that each list keeps its own stations.
 */
package ch.renridex.drivehub.manage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Radio stations by country list, TV stations and videos, edited on their screens and read back from the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MediaListsTest {
    @get:Rule val ui = ManageScreens()

    @Test
    fun radioStationsOfTheChosenCountryAreAddedEditedDeletedAndReset() {
        ui.start()
        val radio = ui.container.radioRepository
        // Blocking read of the station names in one list, by its code; inside waitUntil it is
        // queried again on every poll.
        fun names(list: String) = runBlocking { radio.getStations(list) }.map { it.name }
        val defaults = names("CH")
        // Snapshot of the seeded CH list; the reset below is compared with it, order ignored.
        assertEquals(4, defaults.size)

        ui.open("radio_editor", "Radio Stations (CH)")
        ui.tapIcon("Add Station")
        ui.type("Stream URL", "https://radio.example/local.mp3")
        ui.tap("Save")
        ui.waitFor("Name must not be empty")
        // Typed with spaces around it, yet found below as "Local FM", so the saved name is
        // trimmed.
        ui.type("Name", " Local FM ")
        ui.tap("Save")
        ui.waitUntil { "Local FM" in names("CH") }

        ui.tapIconIn("Local FM", "Edit")
        ui.type("Name", "Lake FM")
        ui.tap("Save")
        // Both conditions together show that the edit renamed the station instead of adding a
        // second one.
        ui.waitUntil { "Lake FM" in names("CH") && "Local FM" !in names("CH") }
        ui.tapIconIn("Example Jazz", "Delete")
        // "Example Jazz" was not added here, so it comes from the defaults; the reset below must
        // bring it back.
        ui.waitUntil { "Example Jazz" !in names("CH") }

        ui.tapIcon("Reset to Defaults")
        ui.tap("Reset")
        ui.waitUntil { names("CH").sorted() == defaults.sorted() }

        // The list shown is the one chosen in Settings > Media; the other lists keep their own stations.
        ui.tapIcon("Back")
        // open() first waits for the launcher's "Edit layout", which the Back tap returns to.
        ui.open("settings_media", "Active Radio List")
        // Tapping the current list opens the choice of lists; picking "My Stations" makes MY
        // active, as the editor title below confirms.
        ui.tap("Switzerland")
        ui.tap("My Stations")
        ui.tap("Radio Station Editor")
        ui.waitFor("Radio Stations (MY)")
        ui.waitFor("No stations in this list.")
        ui.tapIcon("Add Station")
        ui.type("Name", "Home Mix")
        ui.type("Stream URL", "https://radio.example/mix.mp3")
        ui.tap("Save")
        ui.waitUntil { names("MY") == listOf("Home Mix") }
        assertEquals(defaults.sorted(), names("CH").sorted())
    }

    @Test
    fun tvStationsAndVideosAreAddedEditedAndDeleted() {
        ui.start()
        val tv = ui.container.tvRepository
        val videos = ui.container.videoRepository
        fun channels() = runBlocking { tv.getAllStations() }.map { it.name to it.streamUrl }
        fun clips() = runBlocking { videos.getAllVideos() }.map { it.name to it.videoUrl }

        ui.open("tv_editor", "TV Playlist")
        ui.tapIcon("Add Channel")
        ui.type("Channel Name", "Lake TV")
        ui.type("Stream URL", "https://tv.example/lake.m3u8")
        ui.tap("Save")
        ui.waitUntil { ("Lake TV" to "https://tv.example/lake.m3u8") in channels() }
        ui.tapIconIn("Lake TV", "Edit")
        ui.type("Stream URL", "https://tv.example/lake2.m3u8")
        ui.tap("Save")
        ui.waitUntil { ("Lake TV" to "https://tv.example/lake2.m3u8") in channels() }
        ui.tapIconIn("Lake TV", "Delete")
        ui.waitUntil { channels().none { it.first == "Lake TV" } }

        ui.tapIcon("Back")
        ui.open("video_editor", "Videos")
        ui.tapIcon("Add Video")
        ui.type("Name", "Dashcam")
        ui.tap("Save")
        ui.waitFor("URL must not be empty")
        // A local file path is accepted as the video URL; the field is labelled "Stream URL" here
        // too.
        ui.type("Stream URL", "/sdcard/Movies/dashcam.mp4")
        ui.tap("Save")
        ui.waitUntil { ("Dashcam" to "/sdcard/Movies/dashcam.mp4") in clips() }
        ui.tapIconIn("Dashcam", "Edit")
        ui.type("Name", "Dashcam 2")
        ui.tap("Save")
        ui.waitUntil { ("Dashcam 2" to "/sdcard/Movies/dashcam.mp4") in clips() }
        ui.tapIconIn("Dashcam 2", "Delete")
        ui.waitUntil { clips().none { it.first.startsWith("Dashcam") } }
    }
}
