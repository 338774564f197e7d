/*
 * Launches MainActivity under Robolectric to check which first screen appears. Without any
 * permission grant, the onboarding screen shows and its button asks for permissions. After
 * StartProgram.grantAll, the launcher layout shows instead and onboarding is gone.
 */
package ch.renridex.drivehub

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutPermissionsOnboardingAsksForThem() {
        val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
        assertEquals("DriveHub", app.getString(R.string.app_name))
        // No permissions are granted in this test, so the onboarding screen is expected rather
        // than the launcher.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Welcome to DriveHub").assertExists()
            compose.onNodeWithText("Edit layout").assertDoesNotExist()
            compose.onNodeWithText("Request Missing Permissions").performClick()
            scenario.onActivity {
                // Reads the last permission request the activity made; the assert message prints
                // the whole requested list if CAMERA is missing.
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.toString(), Manifest.permission.CAMERA in asked)
            }
        }
    }

    @Test
    fun withPermissionsTheLauncherShowsTheDefaultLayout() {
        val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Polls for up to 5,000 ms instead of asserting at once, so the launcher may appear
            // after the first frames. fetchSemanticsNodes does not fail when no node matches.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Edit layout").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Welcome to DriveHub").assertDoesNotExist()
        }
    }
}
