package ch.renridex.drivehub.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.server.TestHost
import ch.renridex.drivehub.server.openSettingsFromLauncher
import ch.renridex.drivehub.server.scrollToAndTap
import ch.renridex.drivehub.server.tap
import ch.renridex.drivehub.server.tapIcon
import ch.renridex.drivehub.server.typeInto
import ch.renridex.drivehub.server.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each settings screen opens from the settings root; a setting changed on it is stored (job 30). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class SettingsScreensTest {
    @get:Rule(order = 0) val playAccount = TestHost.PlayAccountRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val settings get() = app.container.settingsRepository

    @Before
    fun setUp() = StartProgram.grantAll(app)

    @Test
    fun eachScreenOpensFromTheRootAndStoresAChangedSetting() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            toggle("Vehicle & OBD", "OBD Test Mode") { settings.obdDataSource.first() == "test" }
            toggle("Speed-Dependent Volume", "Speed-Dependent Volume") { settings.sdvcEnabled.first() }
            toggle("Media", "Autoplay Last Source") { settings.autoplayLastSource.first() }
            toggle("Voice Control", "Auto-Return Home") { settings.voiceAutoReturnHome.first() }
            toggle("Layout & Display", "Snap to Grid") { settings.snapToGrid.first() }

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

            toggle("Automation & Telemetry", "Enable MQTT") { settings.mqttEnabled.first() }
        }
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
