/*
 * Robolectric UI tests that launch MainActivity and check what a user who does not own Pro meets.
 * They cover the upgrade screen when Play Billing is missing, the Pro-gated items that all lead to
 * it, a restore that turns Pro on, and the free quotas on layouts, group templates and vehicle
 * profiles. Each step taps through the screens by their shown text. Between steps the tests read
 * the entitlement status or a repository through the application's container, so both what is
 * shown and what is stored are checked.
 */
package ch.renridex.drivehub.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The upgrade screen, purchase and restore, Pro gates and the free quotas. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class EntitlementTest {
    /**
     * The rule order puts the Play account rule outside the compose rule, so its state is in place
     * before any activity starts; a test changes what the account reports through its annotation
     * or answer().
     */
    @get:Rule(order = 0) val playAccount = TestHost.PlayAccountRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    /**
     * A getter, not a stored field, so each read goes through the container's current
     * entitlementManager.
     */
    private val entitlement get() = app.container.entitlementManager

    @Before
    fun setUp() = StartProgram.grantAll(app)

    @Test
    fun withoutPlayBillingTheUserStaysFreeAndProGatesLeadToTheUpgradeScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            // Scrolling to "DriveHub Free" fails if that text is absent, so it doubles as a check
            // that the root shows the free tier.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("DriveHub Free"))

            compose.scrollToAndTap("Plex")
            compose.waitForText("Unlock all Pro features with a one-time purchase of €9,99.")
            compose.waitForText("Google Play Billing is not available on this device. Pro upgrade requires Google Play.")
            // With no billing the purchase button must be disabled, while Restore stays tappable
            // and leaves isPro false.
            compose.onNodeWithText("Upgrade Now — €9,99").assertIsNotEnabled()
            compose.tap("Restore Purchases")
            compose.waitForText("Restore Purchases")
            assertFalse(entitlement.status.value.isPro)

            // Each gate leads to the same screen.
            compose.tapIcon("Back")
            // Each pair is a settings screen and the Pro item on it. The two Backs close the
            // upgrade screen and then the settings screen, so the next scrollToAndTap starts again
            // from the root.
            for ((screen, gate) in listOf("Server" to "Remote Server Access", "Automation & Telemetry" to "MQTT Telemetry")) {
                compose.scrollToAndTap(screen)
                compose.tap(gate)
                compose.waitForText("Upgrade Now — €9,99")
                compose.tapIcon("Back")
                compose.tapIcon("Back")
            }
            assertFalse(entitlement.status.value.isPro)
        }
    }

    @Test
    @TestHost.PlayAccount(ownsPro = false)
    fun restoringAPurchaseMadeElsewhereUnlocksProAndClosesTheUpgradeScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettingsFromLauncher()
            compose.scrollToAndTap("Plex")
            compose.waitForText("Upgrade Now — €9,99")

            assertFalse(entitlement.status.value.isPro)
            // The account starts as not owning Pro and is switched only after the upgrade screen
            // is open, so only the Restore tap can pick up the purchase.
            playAccount.answer(ownsPro = true) // bought on another device
            compose.tap("Restore Purchases")
            // Seeing a root item again is the proof that the upgrade screen closed without a Back.
            compose.waitForText("Layout & Display") // the upgrade screen has closed itself
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("DriveHub Pro"))
            compose.scrollToAndTap("Plex")
            // Plex now shows its own settings instead of the upgrade screen.
            compose.waitForText("Server URL")
        }
    }

    @Test
    fun freeQuotasSendTheUserToTheUpgradeScreenAtTheLimit() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Layouts: three of the user's own.
            compose.tap("Edit layout")
            compose.tapIcon("Layouts")
            // Four attempts against a quota of three: the first three each show their "created"
            // message, and the fourth opens the upgrade screen. The count check then shows the
            // fourth layout was not stored.
            for (i in 1..4) {
                compose.tapIcon("New Layout")
                compose.typeInto("Name", "Mine $i")
                compose.tap("Create")
                if (i <= 3) compose.waitForText("Layout \"Mine $i\" created")
            }
            compose.waitForText("Upgrade Now — €9,99")
            assertEquals(3, runBlocking { app.container.launcherRepository.countUserLayouts() })
            compose.tapIcon("Back")

            // Group templates: five.
            compose.tapIcon("Back")
            compose.tapIcon("Settings")
            compose.scrollToAndTap("Group Templates")
            // Same pattern with six attempts against five templates; the repository size of 5
            // shows that the sixth was refused.
            for (i in 1..6) {
                compose.tapIcon("New Template")
                compose.typeInto("Name", "Group $i")
                compose.tap("OK")
                if (i <= 5) compose.waitForText("Template \"Group $i\" created")
            }
            compose.waitForText("Upgrade Now — €9,99")
            assertEquals(5, runBlocking { app.container.groupTemplateRepository.getTemplates() }.size)
            compose.tapIcon("Back")
            compose.tapIcon("Back")

            // Vehicle profiles: one of the user's own besides the built-in ones.
            compose.scrollToAndTap("Vehicle & OBD")
            compose.scrollToAndTap("Vehicle Profiles")
            compose.tapIcon("Add Profile")
            compose.typeInto("Profile Name (e.g., My Supercar)", "My Car")
            compose.tapIcon("Save Profile")
            compose.waitForText("My Car")
            // The first Add Profile succeeded; a second own profile is over the limit and opens
            // the upgrade screen.
            compose.tapIcon("Add Profile")
            compose.waitForText("Upgrade Now — €9,99")
        }
    }
}
