package ch.renridex.drivehub.settings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.comm.Mosquitto
import ch.renridex.drivehub.comm.forgetMqttManager
import ch.renridex.drivehub.comm.startCar
import ch.renridex.drivehub.server.TestHost
import ch.renridex.drivehub.server.openSettingsFromLauncher
import ch.renridex.drivehub.server.scrollToAndTap
import ch.renridex.drivehub.server.tap
import ch.renridex.drivehub.server.tapIcon
import ch.renridex.drivehub.server.typeInto
import ch.renridex.drivehub.server.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each settings screen opens from the settings root; a setting changed on it is stored and seen by the part that uses it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class SettingsScreensTest {
    @get:Rule(order = 0) val playAccount = TestHost.PlayAccountRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val settings get() = app.container.settingsRepository

    @Before
    fun setUp() = StartProgram.grantAll(app)

    /** Each test's program gets an MqttManager of its own (a process-wide singleton, see forgetMqttManager). */
    @After
    fun freshMqtt() = forgetMqttManager()

    @Test
    fun eachScreenOpensFromTheRootAndStoresAChangedSetting() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            toggle("Vehicle & OBD", "OBD Test Mode") { settings.obdDataSource.first() == "test" }
            toggle("Speed-Dependent Volume", "Speed-Dependent Volume") { settings.sdvcEnabled.first() }
            toggle("Media", "Autoplay Last Source") { settings.autoplayLastSource.first() }
            toggle("Voice Control", "Auto-Return Home") { settings.voiceAutoReturnHome.first() }
            toggle("Layout & Display", "Snap to Grid") { settings.snapToGrid.first() }
            // With the edit button shown (the default), its position and offset are offered.
            compose.scrollToAndTap("Layout & Display")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Edit Button Position"))
            compose.tapIcon("Back")

            compose.scrollToAndTap("Weather")
            compose.typeInto("Manual Weather Location", "Bern")
            TestHost.awaitStored { settings.weatherManualLocation.first() == "Bern" }
            compose.tapIcon("Back")

            // Switching logging on would start uploads to the fixed log host, so only the screen is opened
            // here; its entitlement override stays hidden in this build.
            compose.scrollToAndTap("Diagnostics & Logging")
            compose.waitForText("Enable Logging")
            compose.onAllNodes(hasText("Entitlement Test Mode")).fetchSemanticsNodes().let { check(it.isEmpty()) { "entitlement override shown" } }
            compose.tapIcon("Back")
        }
    }

    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun proScreensOpenFromTheRootAndStoreAChangedSetting() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.scrollToAndTap("Server")
            compose.typeInto("Server URL", "http://127.0.0.1:8095")
            compose.tap("Save URL")
            TestHost.awaitStored { settings.layoutServerUrl.first() == "http://127.0.0.1:8095" }
            compose.tapIcon("Back")

            compose.scrollToAndTap("Plex")
            compose.typeInto("Server URL", "http://127.0.0.1:32400")
            TestHost.awaitStored { settings.plexServerUrl.first() == "http://127.0.0.1:32400" }
            compose.tapIcon("Back")
        }
    }

    /** The theme chosen in Layout & Display is the one the screens are drawn in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChosenInLayoutAndDisplayRestylesTheScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openSettingsFromLauncher()
            compose.scrollToAndTap("Layout & Display")
            chooseTheme("NIGHT")
            assertTrue("NIGHT gives the dark theme", background(scenario) < 0.1f)
            chooseTheme("DAY")
            assertTrue("DAY gives the light theme", background(scenario) > 0.8f)
            chooseTheme("AUTO") // as the other tests expect it
        }
    }

    /** The broker typed in Automation & Telemetry is the one MqttManager connects to. */
    @Test
    @TestHost.PlayAccount(ownsPro = true)
    fun mqttBrokerTypedInAutomationIsTheOneTheCarConnectsTo() = Mosquitto().use { broker ->
        // The broker speaks plain tcp (not port 8883); no screen offers "Allow Insecure".
        runBlocking { settings.setMqttAllowInsecure(true) }
        startCar(app).use {
            compose.openSettingsFromLauncher()
            compose.scrollToAndTap("Automation & Telemetry")
            compose.tap("Enable MQTT")
            TestHost.awaitStored { settings.mqttEnabled.first() }
            field("Vehicle ID (Topic name)", "car1")
            field("MQTT Broker Host", "127.0.0.1")
            field("Port", broker.port.toString())
            field("Username", broker.user)
            field("Password", broker.password)
            compose.tap("Vehicle ID (Topic name)") // leaving the last field applies the changes
            compose.waitForText("MQTT: RUNNING", 20_000)
            assertTrue(app.container.mqttManager.isConnected)
        }
    }

    private fun chooseTheme(mode: String) {
        // The Theme drop-down is the first on the screen.
        compose.onAllNodes(hasAnySibling(hasText("Theme")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onFirst().performClick()
        compose.waitForIdle()
        compose.onNode(hasText(mode) and hasAnyAncestor(isPopup())).performClick()
        TestHost.awaitStored { settings.lightMode.first() == mode }
        compose.waitForIdle()
    }

    /** Luminance of the window's background at its right edge (the list's padding), as drawn. */
    private fun background(scenario: ActivityScenario<MainActivity>): Float {
        var pixel = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
            pixel = bitmap.getPixel(view.width - 4, view.height / 2)
        }
        return Color.luminance(pixel)
    }

    private fun field(label: String, text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.typeInto(label, text)
    }

    companion object {
        @BeforeClass @JvmStatic fun freshMqttFirst() = forgetMqttManager()
    }

    /** Opens [screen] from the root, flips the switch [title] and waits until [read] flips too. */
    private fun toggle(screen: String, title: String, read: suspend () -> Boolean) {
        compose.scrollToAndTap(screen)
        compose.waitForText(title)
        val before = runBlocking { read() }
        compose.waitForIdle()
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        TestHost.awaitStored { read() != before }
        compose.tapIcon("Back")
    }
}
