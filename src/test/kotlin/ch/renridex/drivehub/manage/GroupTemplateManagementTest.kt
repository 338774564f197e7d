/*
 * Drives the group template screen and checks the results in the repository and in exported files
 * held in a temporary folder. The first test creates, renames, exports, deletes and re-imports a
 * template, with the file picker answered with file Uris. The second fills the free quota of five
 * templates through the repository. It then shows that a layout export is refused as a template
 * and that a sixth template leads to the upgrade screen while the list stays unchanged.
 */
package ch.renridex.drivehub.manage

import android.content.Intent
import android.net.Uri
import ch.renridex.drivehub.domain.GroupTemplate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Group templates managed on their screen, results read back from the database and the exported file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class GroupTemplateManagementTest {
    @get:Rule val ui = ManageScreens()
    /**
     * Gives each test its own files to export to and import from.
     */
    @get:Rule val files = TemporaryFolder()

    private fun templates(): List<GroupTemplate> = runBlocking { ui.container.groupTemplateRepository.getTemplates() }
    private fun names() = templates().map { it.name }.sorted()

    @Test
    fun createRenameExportImportDelete() {
        ui.start()
        ui.open("group_templates", "No group templates yet.")

        ui.tapIcon("New Template")
        // Pressing OK with the name still empty must raise the validation message.
        ui.tap("OK")
        ui.waitFor("Name must not be empty")
        ui.type("Name", "Dash")
        ui.tap("OK")
        ui.waitUntil { names() == listOf("Dash") }

        ui.tapIconIn("Dash", "Rename")
        ui.type("Name", "Cockpit")
        ui.tap("OK")
        ui.waitUntil { names() == listOf("Cockpit") }

        val file = files.newFile("cockpit.json")
        ui.tapIconIn("Cockpit", "Export")
        // Answers the create-document request with the temporary file's Uri, so the export writes
        // there.
        ui.answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        ui.waitUntil { file.length() > 0 }
        // On failure, the message prints the file's contents.
        assertTrue(file.readText(), file.readText().contains("\"templateName\":\"Cockpit\""))

        ui.tapIconIn("Cockpit", "Delete")
        ui.tap("Delete")
        ui.waitUntil { names().isEmpty() }

        ui.tapIcon("Import Template")
        ui.answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        // Importing the exported file brings the template back under its name.
        ui.waitUntil { names() == listOf("Cockpit") }
    }

    @Test
    fun aFreeUserKeepsFiveTemplatesAndAFileThatIsNoTemplateIsRefused() {
        ui.start()
        // Five templates are created directly in the repository to reach the free limit without
        // driving the dialog.
        runBlocking { (1..5).forEach { ui.container.groupTemplateRepository.createTemplate("T$it", emptyList()) } }
        ui.open("group_templates", "T5")

        // A layout export is no template: nothing comes in.
        val layoutFile = files.newFile("layout.json").apply {
            // Writes the active layout's export data as the file to import.
            writeText(runBlocking { ui.container.launcherRepository.run { getExportData(getActiveLayoutEntity()!!.id) } })
        }
        ui.tapIcon("Import Template")
        ui.answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(layoutFile))
        // Nothing changes that could be awaited, so the test lets one second run before counting.
        ui.runFor(1_000)
        assertEquals(5, templates().size)

        ui.tapIcon("New Template")
        ui.type("Name", "T6")
        ui.tap("OK")
        // A sixth template opens the upgrade screen instead of being created.
        ui.waitFor("DriveHub Pro")
        ui.tapIcon("Back")
        ui.waitFor("Group Templates")
        assertEquals((1..5).map { "T$it" }, names())
    }
}
