/*
 * Manages layouts on the Layouts screen and checks the results through the repository's first
 * emissions, exported files and the drawn UI. The first test covers create, rename, duplicate,
 * activate, export, delete and import. Its final check is a field-by-field round trip of seven
 * saved elements, with id and layoutId left out. The second measures where the clock lands as each
 * bundled layout is activated, using the same fit as the launcher. The third reaches the free
 * limit of own layouts and shows that a non-layout file, a new layout and a duplicate all leave
 * the list unchanged.
 */
package ch.renridex.drivehub.manage

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onRoot
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.launcher.LauncherTest
import ch.renridex.drivehub.system.OverlayGaugeView
import ch.renridex.drivehub.vehicle.VehicleRun
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Layouts managed on the Layouts screen, results read back from the database and the exported file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LayoutManagementTest {
    @get:Rule val ui = ManageScreens()
    @get:Rule val files = TemporaryFolder()

    private fun layouts(): List<LauncherLayout> = runBlocking { ui.container.launcherRepository.observeLayouts().first() }
    private fun layout(name: String) = layouts().firstOrNull { it.name == name }

    @Test
    fun createRenameDuplicateActivateExportImportDelete() {
        ui.start()
        ui.open("layouts", "Layouts")

        ui.tapIcon("New Layout")
        // A name of only spaces counts as empty too.
        ui.type("Name", "  ")
        ui.tap("Create")
        ui.waitFor("Name must not be empty")
        ui.type("Name", "Trip")
        ui.type("Design width (px)", "800")
        ui.tap("Create")
        ui.waitUntil { layout("Trip") != null }
        val trip = layout("Trip")!!
        assertEquals(800, trip.designWidth)
        // Creating a layout makes it the active one.
        assertTrue("a new layout becomes active", trip.isActive)

        ui.tapIconIn("Trip", "More"); ui.tap("Rename")
        ui.type("Name", "Tour")
        ui.tap("OK")
        // The same id means the layout was renamed in place.
        ui.waitUntil { layout("Tour")?.id == trip.id }

        ui.tapIconIn("Tour", "More"); ui.tap("Duplicate")
        ui.waitUntil { layout("Tour copy") != null }
        // The duplicate becomes active, taking over from Tour.
        assertTrue(layout("Tour copy")!!.isActive)

        // Tapping a row makes that layout active again.
        ui.tap("Tour")
        ui.waitUntil { layout("Tour")!!.isActive && !layout("Tour copy")!!.isActive }

        // Elements of several types, each with its own actions, saved as the element editor saves them.
        val repo = ui.container.launcherRepository
        // Each field comes from z. The id is "e" plus z and the title "E" plus z. Position is
        // 10z,20z and size 100+z by 50+z. zIndex is z, and the boolean is false only for z 2.
        fun element(z: Int, type: ElementType, config: ElementConfig) = LauncherElement("e$z", trip.id, type, 10f * z, 20f * z,
            100f + z, 50f + z, z, z != 2, config, emptyList(), 0, PageSwitchBehavior.MANUAL_BUTTONS, "E$z")
        // This text element is reused, under a new id and at 0,0, as the group's child below.
        val text = element(1, ElementType.TEXT, ElementConfig.Text(line1 = "{speed}", size1 = 30, actions = listOf(Action.SwitchLayout("Road"))))
        val elements = listOf(text,
            element(2, ElementType.CLOCK, ElementConfig.Clock(showSeconds = true, use24h = false, textColor = 0xFF112233)),
            element(3, ElementType.ACTION_BUTTON, ElementConfig.ActionButton(label = "Go", icon = "home", actions = listOf(Action.OpenScreen("settings"),
                Action.ConditionalAction("speed", ">", "50", listOf(Action.SetTheme("DARK")), listOf(Action.MediaControl("PAUSE"), Action.ResetObdPeaks))))),
            element(4, ElementType.VEHICLE_OBD, ElementConfig.VehicleObd(pid = "010D", maxValue = 240f, label = "km/h", enableOverlay = true)),
            element(5, ElementType.MEDIA, ElementConfig.Media(playerPackage = "org.player", actions = listOf(Action.MediaControl("NEXT"))))
                .copy(pages = listOf(ElementPage("p1", "Clock", type = ElementType.CLOCK, config = ElementConfig.Clock())), pageSwitchBehavior = PageSwitchBehavior.SWIPE),
            element(6, ElementType.PHOTO_FRAME, ElementConfig.PhotoFrame(imageUrl = "file:///a.jpg", doubleTapActions = listOf(Action.SetBrightness(40)),
                longTapActions = listOf(Action.SendIntent("x.Y", extras = mapOf("k" to "v"))))),
            element(7, ElementType.GROUP, ElementConfig.Group(listOf(text.copy(id = "child", x = 0f, y = 0f)), clipContent = true)))
        // The elements are saved straight into the layout's rows before the export.
        runBlocking { elements.forEach { repo.saveElement(it) } }

        val file = files.newFile("tour.json")
        ui.tapIconIn("Tour", "More"); ui.tap("Export")
        ui.answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        ui.waitUntil { file.length() > 0 }
        assertTrue(file.readText(), file.readText().contains("\"layoutName\":\"Tour\""))

        ui.tapIconIn("Tour copy", "More"); ui.tap("Delete")
        ui.tap("Delete")
        // The second "Delete" tap confirms the dialog.
        ui.waitUntil { layout("Tour copy") == null }

        // The export carries the layout's syncId, so importing it back matches the layout it came from;
        // a file without one comes in as a new layout named "… (Imported)".
        files.newFile("other.json").also { other ->
            other.writeText(file.readText().replace(Regex(",?\"syncId\":\"[^\"]*\""), "").replace("\"Tour\"", "\"Road\""))
            ui.tapIcon("Import Layout")
            ui.answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(other))
        }
        ui.waitUntil { layout("Road (Imported)") != null }
        assertEquals(800, layout("Road (Imported)")!!.designWidth)
        // Sorting by zIndex restores the list order 1..7, and id and layoutId are blanked because
        // the import assigns its own.
        fun stripped(layoutId: Long) = runBlocking { repo.getAllLauncherElements().first() }
            .filter { it.layoutId == layoutId }.map { it.copy(id = "", layoutId = 0) }.sortedBy { it.zIndex }
        // The layout row is written first, its elements after it.
        ui.waitUntil { stripped(layout("Road (Imported)")!!.id).size == elements.size }
        // Every element, with its config, actions, pages and page behaviour, must come back equal.
        assertEquals(elements.map { it.copy(id = "", layoutId = 0) }, stripped(layout("Road (Imported)")!!.id))
    }

    /**
     * A first start brings the three bundled layouts with "default" active and drawn; each is drawn once activated.
     * Their 1280x720 px designs are fitted into the window, frames in dp at the layout's dpi.
     */
    @Test
    fun theBundledLayoutsAreListedAndEachIsDrawnOnceActivated() {
        ui.start()
        val root = ui.compose.onRoot().fetchSemanticsNode().boundsInRoot
        // The smaller ratio fits the whole 1280x720 design, as the launcher does.
        val fit = minOf(root.width / 1280f, root.height / 720f)
        // dp * dpi / 160 gives design pixels. Default's clock centre 32 + 140 = 172 dp at 160 is
        // 172 px, mapped to root.width / 2 + (172 - 640) * fit.
        fun onScreen(dp: Float, dpi: Int) = root.width / 2 + (dp * dpi / 160f - 640f) * fit
        fun clockCentre(): Float {
            ui.waitUntil { ui.compose.onAllNodes(LauncherTest.clockText).fetchSemanticsNodes().isNotEmpty() }
            return ui.compose.onNode(LauncherTest.clockText).fetchSemanticsNode().boundsInRoot.center.x
        }
        // Activates a layout from the Layouts screen, then goes back until the launcher shows
        // "Edit layout" again.
        fun activate(name: String) {
            ui.open("layouts", name)
            ui.tap(name)
            ui.waitUntil { layout(name)!!.isActive }
            ui.tapIcon("Back")
            ui.waitFor("Edit layout")
        }
        assertEquals(onScreen(32f + 280f / 2, 160), clockCentre(), 1f)
        // Sorting by name gives a fixed order. Only "default" is active at first.
        assertEquals(listOf("bigmeter" to false, "compact" to false, "default" to true), layouts().map { it.name to it.isActive }.sortedBy { it.first })

        activate("compact")
        // For compact, 24 + 100 = 124 dp at 240 dpi gives 186 design px.
        ui.waitUntil { abs(clockCentre() - onScreen(24f + 200f / 2, 240)) < 1f }
        activate("bigmeter")
        // bigmeter shows no time, so the wait ends once no clock node remains.
        ui.waitUntil { ui.compose.onAllNodes(LauncherTest.clockText).fetchSemanticsNodes().isEmpty() }
        ui.scenario.onActivity { activity ->
            val gauge = VehicleRun.tree(activity.window.decorView).filterIsInstance<OverlayGaugeView>().single()
            // Exactly one OverlayGaugeView must be found under the decor view. Its width must be
            // 400 * 1.5, scaled by fit.
            assertEquals(400 * 1.5f * fit, gauge.width.toFloat(), 1f)
        }
        activate("default")
        // Switching back restores default's clock place exactly.
        assertEquals(onScreen(32f + 280f / 2, 160), clockCentre(), 1f)
    }

    @Test
    fun aFreeUserKeepsThreeOwnLayoutsAndAFileThatIsNoLayoutIsRefused() {
        ui.start()
        val repo = ui.container.launcherRepository
        // Three own layouts reach the free limit.
        runBlocking { listOf("One", "Two", "Three").forEach { repo.createLayout(it) } }
        ui.open("layouts", "Three")
        val before = layouts().map { it.name }
        assertTrue("the bundled layout does not count against the quota", before.size > 3)

        // A file that is no layout export (here a group template) is refused.
        val template = files.newFile("template.json").apply { writeText("""{"templateName":"Gauges","children":[]}""") }
        ui.tapIcon("Import Layout")
        ui.answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(template))
        ui.runFor(1_000)
        // The list of names is unchanged by the refused import.
        assertEquals(before, layouts().map { it.name })

        ui.tapIcon("New Layout")
        ui.type("Name", "Four")
        ui.tap("Create")
        // A fourth own layout opens the upgrade screen instead of being created.
        ui.waitFor("DriveHub Pro")
        ui.tapIcon("Back")
        ui.waitFor("Layouts")
        // Duplicating counts as a new layout, so it is refused too.
        ui.tapIconIn("Three", "More"); ui.tap("Duplicate")
        ui.waitFor("DriveHub Pro")
        ui.tapIcon("Back") // the upgrade screen's spinner never lets Compose idle at the end of the test
        ui.waitFor("Layouts")
        // Neither the create nor the duplicate added a layout.
        assertEquals(before, layouts().map { it.name })
    }
}
