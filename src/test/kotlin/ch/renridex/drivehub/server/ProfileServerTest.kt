/*
 * Exercises vehicle profiles, colour profiles and group templates against the layout server
 * through their screens. Each test publishes or pushes one item from this device, checks what the
 * server stores, then has OtherDevice publish a second item over HTTP and syncs it back through
 * the UI. setUp registers this device before any activity launches, so the screens start with a
 * saved server URL and a token. The two private helpers hold the shared publish-and-sync sequence
 * and the other device's draft-then-publish requests.
 */
package ch.renridex.drivehub.server

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.data.remote.LayoutApiResult
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.layoutserver.LayoutServer

/** Vehicle profiles, colour profiles and group templates on the layout server, from their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ProfileServerTest {
    /**
     * Order 0 wraps the Compose rule, so the Pro account is in place before the activity launches.
     */
    @get:Rule(order = 0) val playAccount = TestHost.PlayAccountRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val container get() = app.container
    private lateinit var server: LayoutServer
    /**
     * A fresh other device per test, which registers with its own pairing code as soon as it is
     * created.
     */
    private lateinit var other: OtherDevice

    @Before
    fun setUp() {
        server = LayoutServer()
        other = OtherDevice(server)
        StartProgram.grantAll(app)
        // The stored auth is cleared first, so registration starts with no device on record; the
        // URL is saved before registering, and setup fails if registration does not succeed.
        runBlocking {
            container.layoutAuthRepository.clear()
            container.settingsRepository.setLayoutServerUrl(server.baseUrl)
            assertTrue(container.layoutAuthRepository.register(server.issuePairingCode(), "Head unit") is LayoutApiResult.Success)
        }
    }

    @After
    fun tearDown() = server.close()

    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun vehicleProfileIsPublishedAndAnotherDevicesProfileIsSynced() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.tap("Vehicle & OBD")
            compose.scrollToAndTap("Vehicle Profiles")
            compose.tapIcon("Add Profile")
            compose.typeInto("Profile Name (e.g., My Supercar)", "My Car")
            compose.tapIcon("Save Profile")
            // The row's Publish takes the name the list shows, so the list must show the saved one.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("My Car") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // The expected file names replace the space with an underscore, so "My Car" is stored
            // as "My_Car" and "Track Car" as "Track_Car".
            publishThenSyncAnotherDevices("vehicle", "My Car", "My_Car", "Track Car", "Track_Car")
            // The synced profile must reach the settings repository, not only appear on screen.
            assertTrue(runBlocking { container.settingsRepository.getAllProfiles().first() }.any { it.name == "Track Car" })
        }
    }

    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun theActiveProfileStaysWhenTheServerNoLongerListsIt() {
        runBlocking {
            // The profile is saved with source "SERVER" and made active, while the new server
            // lists nothing under "gone-1".
            container.vehicleProfileRepository.saveAllProfiles(listOf(VehicleProfile(id = "gone-1", name = "Old Car")), "SERVER")
            container.settingsRepository.setActiveProfileId("gone-1")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.tap("Vehicle & OBD")
            compose.scrollToAndTap("Vehicle Profiles")
            compose.tapIcon("Sync from Server")
            compose.waitForText("Sync successful")
            // After the sync, the profile the server no longer lists must still be among the
            // stored profiles.
            assertTrue(runBlocking { container.settingsRepository.getAllProfiles().first() }.any { it.id == "gone-1" })
        }
    }

    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun colourProfileIsPublishedAndAnotherDevicesProfileIsSynced() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.tap("Vehicle & OBD")
            compose.scrollToAndTap("OBD Color Profiles")
            // A built-in profile is edited as a copy, which becomes the user's own.
            compose.waitForText("Standard")
            // Edit on the first built-in opens it as an editable copy; Back returns to the list,
            // which is scrolled to "Standard (Copy)" before its Publish is tapped.
            compose.onAllNodesWithContentDescription("Edit").onFirst().performClick()
            compose.tapIcon("Back")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Standard (Copy)"))
            // The copy's expected file name on the server is "Standard_Copy".
            publishThenSyncAnotherDevices("color", "Standard (Copy)", "Standard_Copy", "Night", "Night")
            // Synced colour profiles are read from the colour repository's serverProfiles.
            assertTrue(runBlocking { container.colorProfileRepository.serverProfiles.first() }.any { it.name == "Night" })
        }
    }

    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun groupTemplateIsPushedAsDraftAndAnotherDevicesTemplateIsSynced() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.scrollToAndTap("Group Templates")
            compose.tapIcon("New Template")
            compose.typeInto("Name", "Gauges")
            compose.tap("OK")
            compose.waitForText("Template \"Gauges\" created")
            compose.tapIcon("Push to Server")
            // Push to Server only writes a draft and no message is awaited, so the test runs the
            // main looper until the server holds it.
            TestHost.awaitStored { server.draft("group_template", "default", "Gauges") != null }
            val draft = server.draft("group_template", "default", "Gauges")!!
            // A template's draft content carries its name under templateName, not name.
            assertEquals("Gauges", draft.content["templateName"]!!.jsonPrimitive.content)

            // The other device's template is this draft with templateName and syncId replaced; Map
            // plus keeps the right-hand values.
            publishFromOtherDevice("group_template", "Shared", JsonObject(draft.content + mapOf("templateName" to JsonPrimitive("Shared"), "syncId" to JsonPrimitive("other-1"))))
            compose.tapIcon("Sync from Server")
            compose.waitForText("Shared")
            assertTrue(runBlocking { container.groupTemplateRepository.getTemplates() }.any { it.name == "Shared" })
        }
    }

    /**
     * Taps the row's Publish, checks the profile the server now publishes under [file], then has
     * another device publish a copy named [other] (stored as [otherFile]) and syncs until it shows.
     */
    private fun publishThenSyncAnotherDevices(type: String, name: String, file: String, other: String, otherFile: String) {
        // Publish is found by its content description; the published copy's name must then match
        // the name shown in the list.
        compose.tapIcon("Publish")
        compose.waitForText("Publish successful")
        val mine = server.published(type, "default", file)!!
        assertEquals(name, mine.content["name"]!!.jsonPrimitive.content)

        // The copy takes its id from otherFile in lower case, so "Track_Car" gives "track_car",
        // and takes other as its display name.
        publishFromOtherDevice(type, otherFile, JsonObject(mine.content + mapOf("id" to JsonPrimitive(otherFile.lowercase()), "name" to JsonPrimitive(other))))
        compose.tapIcon("Sync from Server")
        compose.waitForText("Sync successful")
        // "Sync successful" alone is not enough: the other device's name must also appear.
        compose.waitForText(other)
    }

    private fun publishFromOtherDevice(type: String, name: String, content: JsonObject) {
        // Type and name are part of the draft path, and publishing posts to the same path followed
        // by /publish.
        val base = "/api/v2/profiles/$type/drafts/default/$name"
        // Revision 0 creates the draft and is answered with 201; publishing it then answers 200.
        assertEquals(201, other.send("PUT", base, buildJsonObject {
            put("profileId", "default-$name"); put("profile", "default"); put("name", name); put("revision", 0); put("content", content)
        }).first)
        assertEquals(200, other.send("POST", "$base/publish").first)
    }
}
