/*
 * Each test enters edit mode through LauncherTest's startEditing, which returns the activity
 * scenario and the id of the layout being edited. The test then drives the editor through Compose
 * semantics by text and content description. Results are read back from the repository or DAO, and
 * the launcher is checked to show them. await polls up to 5 s for on-screen text, and db runs a
 * suspend call blocking. The waits for saved data call waitForIdle inside their condition, so
 * Compose settles before each database check.
 */
package ch.renridex.drivehub.elementeditor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.launcher.LauncherTest.Companion.element
import ch.renridex.drivehub.launcher.LauncherTest.Companion.startEditing
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The element editor, opened from edit mode, saves what was changed; read back from the database and the launcher.
 * The window is 320 dp wide: under Robolectric a Compose Dialog holding a text field (the action picker) never gets idle
 * in a wider window (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h640dp-mdpi")
class ElementEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val repo get() = app.container.launcherRepository
    private val dao get() = app.container.database.launcherDao()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set by startEditing; the database reads below filter elements by this id.
     */
    private var layoutId = 0L

    @After fun close() { scenario?.close() }

    @Test
    fun newActionButtonIsSavedWithTitleFrameSettingAndAction() {
        startEditing()
        compose.onNodeWithContentDescription("Add element").performClick()
        // A new element opens with Clock as its type, as this heading shows.
        await("Type specific settings: Clock")
        // The type list is lazy, so it is scrolled to the "ACTION_BUTTON" key first; otherwise the
        // "Action Button" row might not be composed for the click.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("ACTION_BUTTON")
        compose.onNodeWithText("Action Button").performClick()
        await("Type specific settings: Action Button")

        compose.onNodeWithText("Title").performTextReplacement("Nav button")
        compose.onNodeWithText("X").performTextReplacement("400")
        compose.onNodeWithText("Label").performTextReplacement("Navigate")
        // In the action picker, this path chooses the Navigation category (the row that also reads
        // "3 actions"), then open_screen, then the "Open Screen" entry. The assertion below
        // expects the result to be OpenScreen("settings").
        compose.onNodeWithText("+ Add Action").performScrollTo().performClick()
        compose.onNode(hasText("Navigation") and hasText("3 actions")).performClick()
        compose.onNodeWithText("open_screen").performClick()
        compose.onNodeWithText("Open Screen").performClick()
        await("OpenScreen")
        compose.onNodeWithText("Save").performClick()

        // Polls the database because the save finishes asynchronously after the click.
        compose.waitUntil(5_000) { compose.waitForIdle(); db { repo.getElementByTitle("Nav button") } != null }
        val saved = db { repo.getElementByTitle("Nav button") }!!
        // Pairs let one assertion check two values; the "400" typed into X is stored as 400f.
        assertEquals(ElementType.ACTION_BUTTON to 400f, saved.type to saved.x)
        val config = saved.config as ElementConfig.ActionButton
        assertEquals("Navigate" to listOf<Action>(Action.OpenScreen("settings")), config.label to config.actions)
        // Back on the launcher (still in edit mode), which shows the new button.
        await("Save Draft")
        compose.onNodeWithText("Navigate").assertExists()
    }

    @Test
    fun groupChildIsEditedSavedAsTemplateAndPaged() {
        startEditing()
        val child = element(layoutId, ElementType.TEXT, 8f, 8f, 200f, 60f, ElementConfig.Text(line1 = "Child text", line2 = ""), title = "Kid")
        // The group is written straight to the repository rather than through the editor, and the
        // launcher then shows its child's text.
        db { repo.saveElement(element(layoutId, ElementType.GROUP, 600f, 100f, 300f, 200f, ElementConfig.Group(listOf(child)), title = "Box")) }
        await("Child text")
        // Clicking the child's text selects an element, and "Edit" then opens the group's editor,
        // as the heading awaited next confirms.
        compose.onNodeWithText("Child text").performClick()
        compose.onNodeWithContentDescription("Edit").performClick()
        await("Group contains 1 elements:")

        // Into the child, change its first line, and back to the group.
        compose.onNodeWithContentDescription("Edit child").performScrollTo().performClick()
        await("Box > Kid")
        // "Linie 1" is the label this field carries on screen.
        compose.onNodeWithText("Linie 1").performTextReplacement("Edited child")
        compose.onNodeWithContentDescription("Back").performClick()
        await("Group contains 1 elements:")

        compose.onNodeWithText("Template name").performScrollTo().performTextReplacement("My group")
        // Saved while the group editor is still open, so the template must already hold the
        // child's edit made before going back.
        compose.onNodeWithContentDescription("Save as template").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); db { app.container.groupTemplateRepository.getTemplates() }.any { it.name == "My group" } }
        // single() also asserts that this run created exactly one template.
        val template = db { app.container.groupTemplateRepository.getTemplates() }.single()
        assertEquals("Edited child", (template.children.single().config as ElementConfig.Text).line1)

        // Adding a page before Save gives the group two pages, and the first page still holds the
        // edited child.
        compose.onNodeWithText("Add Page").performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()
        await("Save Draft")
        val group: LauncherElement = db { repo.getElementByTitle("Box") }!!
        assertEquals(listOf("Page 1", "Page 2"), group.pages.map { it.title })
        val firstPage = group.pages[0].config as ElementConfig.Group
        assertEquals("Edited child", (firstPage.children.single().config as ElementConfig.Text).line1)

        // A new element picks the template "My group" and is saved as a second group holding the template's child.
        val shown = compose.onAllNodesWithText("Edited child").fetchSemanticsNodes().size
        compose.onNodeWithContentDescription("Add element").performClick()
        await("Type specific settings: Clock")
        await("My group") // the template row shows once the templates are read
        compose.onNodeWithText("My group").performScrollTo().performClick()
        await("Type specific settings: Group")
        compose.onNodeWithText("Save").performClick()
        // A lambda, so every call rereads the layout's elements from the DAO.
        val groups = { db { dao.getElements(layoutId) }.map { it.toDomain() }.filter { it.type == ElementType.GROUP } }
        compose.waitUntil(5_000) { compose.waitForIdle(); groups().size == 2 }
        val inserted = groups().single { it.id != group.id }.config as ElementConfig.Group
        assertEquals("Edited child", (inserted.children.single().config as ElementConfig.Text).line1)
        // The inserted child gets an id different from the source child's, so the two groups do
        // not share element ids.
        assertNotEquals(firstPage.children.single().id, inserted.children.single().id)
        await("Save Draft")
        assertEquals(shown + 1, compose.onAllNodesWithText("Edited child").fetchSemanticsNodes().size)
    }

    @Test
    fun defaultLayoutsClockIsSwitchedToSecondsAnd12Hours() {
        startEditing()
        // The default layout's Clock ("HH:mm" at first): select it and open the editor.
        compose.onNode(clockText("\\d{2}:\\d{2}")).performClick()
        compose.onNodeWithContentDescription("Edit").performClick()
        await("Type specific settings: Clock")
        // The settings' rows are not merged: its two switches, "Show seconds" and "Use 24h format", are siblings of both labels.
        val switches = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Show seconds")))
        switches[0].performScrollTo().performClick()
        switches[1].performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()

        val clock = { db { dao.getElements(layoutId) }.map { it.toDomain() }.single { it.type == ElementType.CLOCK }.config as ElementConfig.Clock }
        // Waits until showSeconds is stored, then checks that use24h was stored as false.
        compose.waitUntil(5_000) { compose.waitForIdle(); clock().showSeconds }
        assertEquals(true to false, clock().showSeconds to clock().use24h)
        // The launcher (still in edit mode) now shows "h:mm:ss AM/PM".
        await("Save Draft")
        // Matches a 12-hour time with seconds and a suffix, for example "9:41:07 PM".
        compose.onNode(clockText("\\d{1,2}:\\d{2}:\\d{2} \\S+")).assertExists()
    }

    /**
     * Destructures the (scenario, layoutId) pair returned by LauncherTest's startEditing into this
     * instance's fields.
     */
    private fun startEditing() = compose.startEditing(app).let { (started, id) -> scenario = started; layoutId = id }

    /**
     * A node matches if any of its texts matches the whole pattern; partial matches do not count.
     */
    private fun clockText(pattern: String) = SemanticsMatcher("time $pattern") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(pattern).matches(it.text) }
    }

    /**
     * A substring match, so headings such as "Type specific settings: Clock" can be awaited in
     * part or in full.
     */
    private fun await(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }
}
