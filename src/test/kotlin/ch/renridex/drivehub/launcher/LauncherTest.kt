/*
 * Checks under Robolectric that the launcher draws the active layout fitted to the window, and
 * that tapped elements run their actions in order. Its companion holds helpers shared with
 * EditModeTest and the manage tests. startOnDefaultLayout grants every permission, launches
 * MainActivity and polls the database until the seeded layout is there; startEditing then opens
 * edit mode. The tests add elements through the repository while the activity runs, wait for the
 * UI to show them, and read results back from the DAO, the repository and the settings. clockText
 * matches nodes that show a time, and element builds a LauncherElement with fixed defaults.
 */
package ch.renridex.drivehub.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher draws the active layout scaled to the screen; a tapped element runs its actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LauncherTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val repo get() = app.container.launcherRepository
    private val dao get() = app.container.database.launcherDao()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun activeLayoutIsDrawnScaledToTheScreen() {
        // One more launchable app on the device, for the default layout's shortcuts (DriveHub leaves itself out).
        val maps = ComponentName("com.example.maps", "com.example.maps.MainActivity")
        // The shadow package manager gets one more launcher activity, which the seeded shortcuts
        // element can list.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val layoutId = start()
        // The default layout's clock shows the time, its shortcuts the app.
        compose.waitUntil(5_000) { compose.onAllNodes(clockText).fetchSemanticsNodes().isNotEmpty() }
        // The match is made on a substring of the content description, ignoring case.
        compose.onNodeWithContentDescription("maps", substring = true, ignoreCase = true).assertExists()
        db {
            repo.saveElement(element(layoutId, ElementType.ACTION_BUTTON, 200f, 100f, 400f, 200f, ElementConfig.ActionButton(label = "Go")))
            val child = element(layoutId, ElementType.TEXT, 10f, 10f, 200f, 60f, ElementConfig.Text(line1 = "Inside group", line2 = ""))
            // The child's 10,10 is relative to the group's corner at 640,400.
            repo.saveElement(element(layoutId, ElementType.GROUP, 640f, 400f, 300f, 200f, ElementConfig.Group(listOf(child))))
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Go").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Inside group").assertExists()

        // The 1280x720 design (160 dpi) is fitted into the window and centred; the button's content sits 4 dp inside its
        // frame. Window pixels (mdpi).
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // Worked example: a 960x600 root gives fit = min(0.75, 0.833) = 0.75.
        val fit = minOf(root.width / 1280f, root.height / 720f)
        val b = compose.onNodeWithText("Go").fetchSemanticsNode().boundsInRoot
        // With that example root, the left edge is 480 + (200 - 640) * 0.75 + 4 * 0.75 = 153. The
        // 1-pixel tolerance covers rounding.
        assertEquals(root.width / 2 + (200f - 640f) * fit + 4 * fit, b.left, 1f)
        assertEquals(root.height / 2 + (100f - 360f) * fit + 4 * fit, b.top, 1f)
        // The content is inset 4 dp on each side, so 8 is taken from the width and height before
        // scaling.
        assertEquals((400f - 8f) * fit, b.width, 1f)
        assertEquals((200f - 8f) * fit, b.height, 1f)
    }

    @Test
    fun tappedActionButtonOpensItsScreen() {
        val layoutId = start()
        db { repo.saveElement(element(layoutId, ElementType.ACTION_BUTTON, 600f, 300f, 160f, 120f, ElementConfig.ActionButton(listOf(Action.OpenScreen("layouts")), label = "Manage"))) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Manage").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Manage").performClick()
        // Success means the Layouts screen shows and the launcher's "Edit layout" entry is gone.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Layouts").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Edit layout").assertDoesNotExist()
    }

    @Test
    fun tappedActionsSwitchPageThenLayout() {
        val layoutId = start()
        // Page two brings its own TEXT content "Page two". Before any switch, the element shows
        // its own text "Page one".
        val pages = listOf(
            ElementPage("p1", "One"),
            ElementPage("p2", "Two", type = ElementType.TEXT, config = ElementConfig.Text(line1 = "Page two", line2 = "")),
        )
        val otherId = db {
            // The title "Pager" is the name that the button's SwitchPage action refers to.
            repo.saveElement(element(layoutId, ElementType.TEXT, 500f, 100f, 300f, 100f, ElementConfig.Text(line1 = "Page one", line2 = ""), "Pager", pages))
            repo.saveElement(element(layoutId, ElementType.ACTION_BUTTON, 600f, 300f, 160f, 120f,
                ElementConfig.ActionButton(listOf(Action.SwitchPage("Pager", 1), Action.SwitchLayout("Second")), label = "Go")))
            // makeActive = false keeps the first layout on screen until the button switches
            // layouts.
            repo.createLayout("Second", makeActive = false).also {
                repo.saveElement(element(it, ElementType.TEXT, 100f, 100f, 300f, 100f, ElementConfig.Text(line1 = "On the second layout", line2 = "")))
            }
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Go").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Page one").assertExists()
        compose.onNodeWithText("Go").performClick()

        compose.waitUntil(5_000) { compose.onAllNodesWithText("On the second layout").fetchSemanticsNodes().isNotEmpty() }
        db {
            // The first layout stays inactive: the page switch does not write it back as active.
            assertEquals(listOf(otherId), dao.getAllLayouts().filter { it.isActive }.map { it.id })
            // The page index written by the switch persists on the element, which is looked up by
            // its title.
            assertEquals(1, repo.getElementByTitle("Pager")!!.activePageIndex)
            // The switch also records the new layout's name in the settings.
            assertEquals("Second", app.container.settingsRepository.activeLayoutName.first())
        }
    }

    private fun start(): Long = compose.startOnDefaultLayout(app).let { (started, layoutId) -> scenario = started; layoutId }

    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }

    companion object {
        /**
         * Starts the program with every permission and waits for the default layout it seeds on its first start
         * (clock and shortcuts); returns the activity and that layout's id.
         */
        fun ComposeTestRule.startOnDefaultLayout(app: DriveHubApplication): Pair<ActivityScenario<MainActivity>, Long> {
            // Permissions are granted before launch.
            StartProgram.grantAll(app)
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            val repo = app.container.launcherRepository
            val dao = app.container.database.launcherDao()
            // Polls for up to 10 seconds. Two elements is the seeded count (clock and shortcuts),
            // and a missing active layout counts as not ready yet.
            waitUntil(10_000) { runBlocking { repo.getActiveLayoutEntity()?.let { dao.getElements(it.id).size == 2 } == true } }
            // The !! relies on the wait above having found an active layout.
            return scenario to runBlocking { repo.getActiveLayoutEntity()!!.id }
        }

        /** As [startOnDefaultLayout], then into edit mode through the launcher's "Edit layout". */
        fun ComposeTestRule.startEditing(app: DriveHubApplication) = startOnDefaultLayout(app).also {
            awaitText("Edit layout")
            onNodeWithText("Edit layout").performClick()
            // "Save Draft" shows only once the edit toolbar is up.
            awaitText("Save Draft")
        }

        private fun ComposeTestRule.awaitText(text: String) = waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

        /**
         * The regex looks for one or two digits, a colon and two digits at the start of any text
         * of the node, for example "9:05" or "12:30".
         */
        val clockText = SemanticsMatcher("shows a time") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("^\\d{1,2}:\\d{2}").containsMatchIn(it.text) } == true
        }

        /**
         * The builder gives a random UUID id, zIndex 20, the fixed boolean true, page index 0,
         * manual page buttons and an optional title. zIndex 20 lies above both seeded elements.
         */
        fun element(
            layoutId: Long, type: ElementType, x: Float, y: Float, w: Float, h: Float, config: ElementConfig,
            title: String? = null, pages: List<ElementPage> = emptyList(),
        ) = LauncherElement(UUID.randomUUID().toString(), layoutId, type, x, y, w, h, 20, true, config, pages, 0, PageSwitchBehavior.MANUAL_BUTTONS, title)
    }
}
