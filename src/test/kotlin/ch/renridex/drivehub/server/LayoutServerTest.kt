/*
 * Drives the layout server from both sides. The UI test registers this device by pairing code,
 * saves a draft, publishes it and pulls a layout another device published. The two runBlocking
 * tests call the repositories and API clients directly to check revision conflicts and token
 * handling. OtherDevice plays a second registered device over plain HTTP, and the server object
 * exposes drafts, published items and devices for the assertions. Each test gets a fresh server
 * and clears the stored auth first, because that store survives between tests in this JVM.
 */
package ch.renridex.drivehub.server

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.data.remote.LayoutApiResult
import ch.renridex.drivehub.data.remote.LayoutServerResponse
import ch.renridex.drivehub.data.remote.ProfileApiResult
import ch.renridex.drivehub.data.remote.ProfileServerResponse
import ch.renridex.drivehub.domain.LayoutExport
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.layoutserver.LayoutServer

/** The layout server (stubs/layoutserver): device registration, drafts, publishing and pulling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LayoutServerTest {
    /**
     * Order 0 makes the Play account rule wrap the Compose rule, so billing is set up before any
     * activity starts.
     */
    @get:Rule(order = 0) val playAccount = TestHost.PlayAccountRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * container is a getter, so each use reads app.container again instead of keeping one
     * reference.
     */
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val container get() = app.container
    /**
     * Created in setUp and closed in tearDown, which gives each test its own server.
     */
    private lateinit var server: LayoutServer

    @Before
    fun setUp() {
        server = LayoutServer()
        StartProgram.grantAll(app)
        // Settings and the device's auth store outlive an Application in this JVM: start unregistered.
        runBlocking { container.layoutAuthRepository.clear() }
    }

    /**
     * Runs even when a test fails, so the server is always closed.
     */
    @After
    fun tearDown() = server.close()

    @Test
    @TestHost.PlayAccount(ownsPro = true) // remote layouts are a Pro feature
    fun deviceRegistersByPairingCodeSavesAndPublishesItsLayoutAndPullsAnotherDevicesLayout() {
        // use closes the activity scenario when the block ends, including on failure.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.tap("Server")
            compose.typeInto("Server URL", server.baseUrl)
            compose.tap("Save URL")
            // awaitStored runs the main looper until the DataStore holds the typed URL, so later
            // steps do not race that write.
            TestHost.awaitStored { container.settingsRepository.layoutServerUrl.first() == server.baseUrl }

            compose.typeInto("Pairing Code", server.issuePairingCode())
            compose.tap("Register Device")
            compose.waitForText("Device registered successfully")
            val deviceId = runBlocking { container.layoutAuthRepository.getDeviceId() }
            // Exactly one device is expected: this one, registered by "pairing" rather than
            // "auto".
            assertEquals(listOf(deviceId to "pairing"), server.devices().map { it.deviceId to it.registeredBy })

            // Back twice leaves the Server screen through the settings root and returns to the
            // layout editor, where Save Draft and Publish are expected.
            compose.tapIcon("Back")
            compose.tapIcon("Back")
            // The active layout's name is the key under which the server stores the draft, under
            // profile "default".
            val layoutName = runBlocking { container.launcherRepository.observeActiveLayout().first()!!.name }
            compose.tap("Save Draft")
            compose.waitForText("Draft saved successfully")
            compose.tap("OK")
            val draft = server.draft("layout", "default", layoutName)!!
            // The first save creates revision 1 and records this device's id as its author.
            assertEquals(1L, draft.revision)
            assertEquals(deviceId, draft.updatedBy)

            compose.tap("Publish")
            compose.waitForText("Layout published!")
            compose.tap("OK")
            val published = server.published("layout", "default", layoutName)!!
            assertNull(server.draft("layout", "default", layoutName))
            // Publishing moves the draft, which is now gone, to a published copy at revision 2,
            // one above the draft's revision.
            assertEquals(2L, published.revision)
            val appLayout = Json.parseToJsonElement(runBlocking {
                val id = container.launcherRepository.observeActiveLayout().first()!!.id
                container.launcherRepository.getExportData(id)
            }).jsonObject
            // Only the elements are compared with the app's own export of the active layout.
            assertEquals(appLayout["elements"], published.content["elements"])

            // A second device (paired by its own code) publishes a layout of its own ...
            val other = OtherDevice(server)
            // The other device starts from the published content; with Map plus Map the right-hand
            // side wins, so only layoutName and syncId change.
            val shared = JsonObject(published.content + mapOf("layoutName" to JsonPrimitive("Shared"), "syncId" to JsonPrimitive("other-device-1")))
            // Revision 0 creates a new draft, which the server answers with 201; publishing it
            // then answers 200.
            assertEquals(201, other.send("PUT", "/api/v2/layouts/drafts/default/Shared", buildJsonObject {
                put("layoutId", "default-Shared"); put("profile", "default"); put("name", "Shared"); put("revision", 0); put("content", shared)
            }).first)
            assertEquals(200, other.send("POST", "/api/v2/layouts/drafts/default/Shared/publish").first)

            // ... which this one pulls from the layouts screen.
            compose.tapIcon("Layouts")
            compose.tapIcon("Sync from Server")
            // The pulled layout counts as arrived once its name shows on the layouts screen.
            compose.waitForText("Shared")
            val pulled = runBlocking { container.launcherRepository.observeLayouts().first().first { it.name == "Shared" } }
            // The pulled layout's export must hold as many elements as the published content.
            assertEquals(published.content["elements"]!!.jsonArray.size, runBlocking {
                Json.parseToJsonElement(container.launcherRepository.getExportData(pulled.id)).jsonObject["elements"]!!.jsonArray.size
            })
        }
    }

    /**
     * Trace of revisions in this test: our first save makes 1, the other device's save makes 2,
     * and our second save through the repository makes 3.
     */
    @Test
    fun staleRevisionIsRefusedAsConflictAndTheNextSaveBuildsOnTheServersRevision() = runBlocking {
        container.settingsRepository.setLayoutServerUrl(server.baseUrl)
        assertTrue(container.layoutAuthRepository.register(server.issuePairingCode(), "Head unit") is LayoutApiResult.Success)
        val token = container.layoutAuthRepository.getAccessToken()!!
        val home = LayoutExport(layoutName = "Home", elements = emptyList())
        assertEquals(LayoutApiResult.Success(Unit), container.layoutRepository.saveDraft("default", "Home", home))

        // Another device saves on top of revision 1 ...
        val other = OtherDevice(server)
        val theirs = buildJsonObject { put("layoutName", "Home"); put("elements", JsonArray(emptyList())); put("designWidth", 800) }
        // The other device writes on top of revision 1; the server accepts it with 200 and the
        // draft moves to revision 2.
        assertEquals(200, other.send("PUT", "/api/v2/layouts/drafts/default/Home", buildJsonObject {
            put("layoutId", "default-Home"); put("profile", "default"); put("name", "Home"); put("revision", 1); put("content", theirs)
        }).first)
        // ... so a save still based on revision 1 is refused, and their draft stays.
        val stale = LayoutServerResponse("default-Home", "default", "Home", revision = 1, content = home)
        // Calling the API client directly with revision 1 skips the repository's read of the
        // current revision, so the server sees a stale base and answers Conflict.
        assertEquals(LayoutApiResult.Conflict, container.layoutApiClient.saveDraft("default", "Home", stale, token))
        // The refused write must leave the other device's content in place.
        assertEquals(theirs, server.draft("layout", "default", "Home")!!.content)
        // The repository reads the server's revision before it writes, so saving again succeeds.
        assertEquals(LayoutApiResult.Success(Unit), container.layoutRepository.saveDraft("default", "Home", home))
        assertEquals(3L, server.draft("layout", "default", "Home")!!.revision)

        // Profiles and group templates: a second write from the same base revision is a conflict too.
        val profile = ProfileServerResponse("default-Mine", "default", "Mine", revision = 0, content = buildJsonObject { put("name", "Mine") })
        // Vehicle and colour profiles go through the same profile client and differ only in the
        // type passed to it.
        for (type in listOf("vehicle", "color")) {
            assertTrue(container.profileApiClient.saveDraft(type, "default", "Mine", profile, token) is ProfileApiResult.Success)
            assertEquals(ProfileApiResult.Conflict, container.profileApiClient.saveDraft(type, "default", "Mine", profile, token))
        }
        assertTrue(container.groupTemplateApiClient.saveDraft("default", "Mine", profile, token) is ProfileApiResult.Success)
        assertEquals(ProfileApiResult.Conflict, container.groupTemplateApiClient.saveDraft("default", "Mine", profile, token))
    }

    /**
     * Covers a wrong pairing code, calls made while unregistered, and token revocation with and
     * without auto-registration.
     */
    @Test
    fun withoutAValidTokenDraftsAreRefusedAndARevokedTokenIsRenewedByAutoRegistration() = runBlocking {
        container.settingsRepository.setLayoutServerUrl(server.baseUrl)
        val home = LayoutExport(layoutName = "Home", elements = emptyList())
        assertEquals(LayoutApiResult.Unauthorized, container.layoutAuthRepository.register("WRNG-CODE", "Head unit"))

        // Unregistered: nothing is written, and the server answers 401 to what reaches it.
        assertEquals(LayoutApiResult.NotFound, container.layoutRepository.saveDraft("default", "Home", home))
        assertEquals(LayoutApiResult.Unauthorized, container.layoutRepository.publish("default", "Home"))
        assertEquals(LayoutApiResult.Unauthorized, container.layoutApiClient.getDraftLayout("default", "Home", null))
        assertEquals(ProfileApiResult.Unauthorized, container.profileRepository.saveVehicleDraft("default", "Mine", VehicleProfile.genericDefault))
        assertNull(server.draft("vehicle", "default", "Mine"))

        // Registered, then the server stops accepting the token: the app registers itself again.
        assertTrue(container.layoutAuthRepository.register(server.issuePairingCode(), "Head unit") is LayoutApiResult.Success)
        server.revokeTokens()
        // After revocation the save and publish must still succeed, which needs the app to obtain
        // a new token on its own.
        assertEquals(LayoutApiResult.Success(Unit), container.layoutRepository.saveDraft("default", "Home", home))
        assertEquals(LayoutApiResult.Success(Unit), container.layoutRepository.publish("default", "Home"))
        // single() fails if the server lists more than one device, so the new registration must
        // reuse the existing entry, with this device's id and "auto" as its source.
        val device = server.devices().single()
        assertEquals(container.layoutAuthRepository.getDeviceId() to "auto", device.deviceId to device.registeredBy)

        // Where the server allows no auto-registration, a revoked token leaves the device unregistered.
        server.autoRegistration = false
        server.revokeTokens()
        // With auto-registration off, the access token must read null right after revocation, and
        // publish then returns Unauthorized.
        assertNull(container.layoutAuthRepository.getAccessToken())
        assertEquals(LayoutApiResult.Unauthorized, container.layoutRepository.publish("default", "Home"))
    }
}
