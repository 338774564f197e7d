/*
 * Drives the launcher's edit mode with Compose gestures under Robolectric and checks each result
 * by reading element rows straight from the database. Every test first calls startEditing, which
 * stores the launched activity in scenario and the seeded layout's id in layoutId; close releases
 * the activity afterwards. awaitDb polls the database and runs waitForIdle between checks so the
 * view model's writes can land, and db wraps suspend repository calls in runBlocking. at maps a
 * point of the 1280x720 design to window pixels, so taps and position checks match the fitted
 * canvas.
 */
package ch.renridex.drivehub.launcher

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.launcher.LauncherTest.Companion.clockText
import ch.renridex.drivehub.launcher.LauncherTest.Companion.element
import ch.renridex.drivehub.launcher.LauncherTest.Companion.startEditing
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Edit mode on the default layout (clock at 32,32 280x96 z10; shortcuts at 32,160 420x220 z5), read back from the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class EditModeTest {
    /**
     * The empty rule launches nothing itself: startEditing starts MainActivity, and the rule only
     * finds and drives its content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    /**
     * These are getters, so the container is read anew on each use rather than captured when the
     * test class is built.
     */
    private val repo get() = app.container.launcherRepository
    private val dao get() = app.container.database.launcherDao()
    /**
     * Stays null until startEditing runs, so close has nothing to release in a test that fails
     * before that.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Stays 0 until startEditing sets it, and elements() filters rows by this id.
     */
    private var layoutId = 0L

    @After fun close() { scenario?.close() }

    @Test
    fun selectedElementIsDuplicatedAndDeleted() {
        startEditing()
        selectClock()
        compose.onNodeWithContentDescription("Duplicate").performClick()
        // Three rows means clock, shortcuts and the new copy.
        awaitDb { elements().size == 3 }
        // The copy is told apart from the original clock because its x is no longer 32.
        val copy = elements().single { it.type == "CLOCK" && it.x != 32f }
        // The copy is offset by 20 on both axes: 32 + 20 = 52.
        assertEquals(52f to 52f, copy.x to copy.y)
        // The copy must lie above the original, whose z is 10.
        assertTrue(copy.zIndex > 10)

        // The selection moves to the copy (its size label sits over the copy), so Delete removes the copy only.
        compose.waitUntil(5_000) { compose.onNodeWithText("280 x 96").fetchSemanticsNode().boundsInRoot.left > at(48f, 0f).x }
        compose.onNodeWithContentDescription("Delete").performClick()
        awaitDb { elements().size == 2 }
        // The clock that remains has x 32, so it is the original.
        assertEquals(32f, elements().single { it.type == "CLOCK" }.x)
    }

    @Test
    fun backAndFrontReorderZ() {
        startEditing()
        selectClock()
        // Back moves the clock, at z 10, below the shortcuts, at z 5.
        compose.onNodeWithContentDescription("Back").performClick()
        awaitDb { z("CLOCK") < z("SHORTCUTS") }
        compose.onNodeWithContentDescription("Front").performClick()
        awaitDb { z("CLOCK") > z("SHORTCUTS") }
    }

    @Test
    fun dragMovesAndResizesOnTheGrid() {
        // Snapping is switched on before edit mode opens, so the drag and the resize below use the
        // grid.
        db { app.container.settingsRepository.setSnapToGrid(true) }
        startEditing()
        selectClock()
        // The swipe starts on the clock's time text, so it moves the selected element. It goes 100
        // px right and 50 px down over 300 ms.
        compose.onAllNodes(clockText).onFirst().performTouchInput { swipe(center, center + Offset(100f, 50f), 300) }
        // Waits until x leaves 32, the clock's starting place.
        awaitDb { clock().x != 32f }
        val moved = clock()
        // Moved by the drag less the touch slop, and snapped to the 8 dp grid; the size is kept.
        assertTrue("${moved.x},${moved.y}", moved.x % 8f == 0f && moved.y % 8f == 0f)
        // Worked example: 32 + 100 = 132 and 32 + 50 = 82, less the slop and snapped to 8. That
        // leaves x in 112..144 and y in 64..96.
        assertTrue("${moved.x},${moved.y}", moved.x in 112f..144f && moved.y in 64f..96f)
        assertEquals(280f to 96f, moved.width to moved.height)
        // A user waits until the frame shows where the move was saved (at the drag's end it goes back to
        // the old place until the saved move reaches the screen's state).
        compose.waitUntil(5_000) { compose.onNodeWithText("280 x 96").fetchSemanticsNode().boundsInRoot.left > at((32f + moved.x) / 2, 0f).x }

        // The "◢" handle resizes the frame. 280 + 60 = 340 and 96 + 40 = 136, snapped to 8, must
        // fall in 320..352 and 112..144.
        compose.onNodeWithText("◢").performTouchInput { swipe(center, center + Offset(60f, 40f), 300) }
        awaitDb { clock().width != 280f }
        val resized = clock()
        assertTrue("${resized.width}x${resized.height}", resized.width % 8f == 0f && resized.height % 8f == 0f)
        assertTrue("${resized.width}x${resized.height}", resized.width in 320f..352f && resized.height in 112f..144f)
        // Resizing keeps the top-left corner where the move left it.
        assertEquals(moved.x to moved.y, resized.x to resized.y)
    }

    @Test
    fun groupAddToGroupAndUngroupKeepPositions() {
        startEditing()
        // The loose text sits at 600,100, clear of both seeded elements, so it can be tapped on
        // its own later.
        db { repo.saveElement(element(layoutId, ElementType.TEXT, 600f, 100f, 200f, 80f, ElementConfig.Text(line1 = "Loose", line2 = ""))) }
        awaitText("Loose")

        // Clock selected by a tap, the shortcuts added by a long press.
        selectClock()
        // Design point 240,270 lies inside the shortcuts' frame, which spans x 32..452 and y
        // 160..380.
        compose.onRoot().performTouchInput { longClick(at(240f, 270f)) }
        compose.onNodeWithContentDescription("Group").performClick()
        compose.onNodeWithText("Create New Group").performClick()
        // Rows are sorted by type name, so GROUP comes before TEXT. The clock and shortcuts rows
        // no longer stand at the top level.
        awaitDb { elements().map { it.type } == listOf("GROUP", "TEXT") }
        awaitText("420 x 348") // the selection moves to the new group last
        val group = db { repo.getElement(elements().single { it.type == "GROUP" }.id)!! }
        // The group bounds both children. x runs 32..452, giving width 420, and y runs 32..380,
        // giving height 348.
        assertEquals(listOf(32f, 32f, 420f, 348f), listOf(group.x, group.y, group.width, group.height))
        // Children are stored relative to the group. The shortcuts' y becomes 160 - 32 = 128.
        assertEquals(setOf(0f to 0f, 0f to 128f), (group.config as ElementConfig.Group).children.map { it.x to it.y }.toSet())

        compose.onNodeWithText("Loose").performClick()
        compose.onNodeWithContentDescription("Group").performClick()
        compose.onNodeWithText("Add to other Group").performClick()
        compose.onNodeWithText("Group 1").performClick()
        compose.onNodeWithText("Add to active page").performClick()
        awaitDb { elements().map { it.type } == listOf("GROUP") }
        awaitText("420 x 348")
        val children = (db { repo.getElement(group.id)!! }.config as ElementConfig.Group).children
        // The loose text is converted to group coordinates: 600 - 32 = 568 and 100 - 32 = 68.
        assertEquals(568f to 68f, children.single { it.type == ElementType.TEXT }.let { it.x to it.y })

        // The group is selected after the add; Ungroup puts its children back where they were.
        compose.onNodeWithContentDescription("Group").performClick()
        compose.onNodeWithText("Ungroup").performClick()
        // After ungrouping, the three elements stand again as separate rows at the top level.
        awaitDb { elements().map { it.type } == listOf("CLOCK", "SHORTCUTS", "TEXT") }
        assertEquals(
            mapOf("CLOCK" to (32f to 32f), "SHORTCUTS" to (32f to 160f), "TEXT" to (600f to 100f)),
            elements().associate { it.type to (it.x to it.y) },
        )
    }

    @Test
    fun addAsNewPageKeepsTheGroupsOwnChildrenOnTheFirstPage() {
        startEditing()
        // Kept is built only as the group's child; it is never saved as a row of its own.
        val kept = element(layoutId, ElementType.TEXT, 0f, 0f, 200f, 80f, ElementConfig.Text(line1 = "Kept", line2 = ""))
        db {
            repo.saveElement(element(layoutId, ElementType.GROUP, 600f, 300f, 300f, 200f, ElementConfig.Group(listOf(kept))))
            repo.saveElement(element(layoutId, ElementType.TEXT, 600f, 100f, 200f, 80f, ElementConfig.Text(line1 = "Loose", line2 = "")))
        }
        awaitText("Loose")
        compose.onNodeWithText("Loose").performClick()
        // The size label 200 x 80 confirms that Loose, not the group, is selected.
        awaitText("200 x 80")
        compose.onNodeWithContentDescription("Group").performClick()
        compose.onNodeWithText("Add to other Group").performClick()
        compose.onNodeWithText("Group 1").performClick()
        compose.onNodeWithText("Add as new page").performClick()
        // Loose has left the top level once no TEXT row remains.
        awaitDb { elements().none { it.type == "TEXT" } }

        val group = db { repo.getElement(elements().single { it.type == "GROUP" }.id)!! }
        // Page one carries the group's former children and page two the newly added element.
        assertEquals(listOf(listOf("Kept"), listOf("Loose")), group.pages.map { p -> (p.config as ElementConfig.Group).children.map { (it.config as ElementConfig.Text).line1 } })
        assertTrue("the group's own children now stand on page 1 only", (group.config as ElementConfig.Group).children.isEmpty())
        // The first page (the group's own children) stays in view.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Loose").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Kept").assertExists()
    }

    @Test
    fun saveDraftAndPublishReportTheirStatusWithoutRegistration() {
        // Neither action can succeed without registration. The error dialog's OK is tapped before
        // Publish is pressed.
        startEditing()
        compose.onNodeWithText("Save Draft").performClick()
        awaitText("Error saving draft")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Publish").performClick()
        awaitText("Failed to upload changes before publishing.")
    }

    /**
     * Unpacks the shared helper's pair into the two fields the other helpers read.
     */
    private fun startEditing() = compose.startEditing(app).let { (started, id) -> scenario = started; layoutId = id }

    private fun selectClock() {
        // The first node showing a time is taken, because the matcher can match more than one
        // node.
        compose.onAllNodes(clockText).onFirst().performClick()
        // The selected element shows its size above its frame.
        awaitText("280 x 96")
    }

    /** A point of the 1280x720 layout in window pixels (the design is fitted and centred). */
    private fun at(x: Float, y: Float): Offset {
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // The smaller ratio keeps the whole design visible. A 960x600 root gives min(0.75, 0.833)
        // = 0.75.
        val fit = minOf(root.width / 1280f, root.height / 720f)
        // The design centre 640,360 maps to the root's centre, and other points are scaled by fit
        // from there.
        return Offset(root.width / 2 + (x - 640f) * fit, root.height / 2 + (y - 360f) * fit)
    }

    /**
     * Rows are sorted by type so that lists compare in a fixed order.
     */
    private fun elements(): List<ElementEntity> = db { dao.getElements(layoutId).sortedBy { it.type } }
    private fun clock() = elements().single { it.type == "CLOCK" }
    private fun z(type: String) = elements().single { it.type == type }.zIndex
    // waitForIdle runs the main looper, where the view model's coroutines resume after each query.
    private fun awaitDb(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }
    /**
     * Counts the matching nodes instead of asserting, so a node that is still absent does not
     * throw before the timeout.
     */
    private fun awaitText(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Blocks the test thread until the suspend call returns.
     */
    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }
}
