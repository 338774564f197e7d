package ch.renridex.drivehub.manage

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Vehicle profiles listed, selected, added within the free quota, edited and deleted, read back from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class VehicleProfileTest {
    @get:Rule val ui = ManageScreens()

    @Test
    fun selectAddEditDeleteWithOneFreeCustomProfile() {
        ui.start()
        val settings = ui.container.settingsRepository
        fun custom() = runBlocking { settings.getAllProfiles().first() }.filterNot { p -> VehicleProfile.builtIn.any { it.id == p.id } }
        fun activeId() = runBlocking { settings.getActiveProfileId().first() }
        val opc = VehicleProfile.builtIn.first { it.id != VehicleProfile.genericDefault.id }

        ui.open("settings", "Vehicle & OBD")
        ui.tap("Vehicle & OBD")
        ui.scrollTo("Vehicle Profiles")
        ui.tap("Vehicle Profiles")
        ui.waitFor(VehicleProfile.genericDefault.name)
        ui.tap(opc.name)
        ui.waitUntil { activeId() == opc.id }
        ui.waitUntil { ui.compose.onAllNodes(isSelected() and hasAnyAncestor(hasText(opc.name))).fetchSemanticsNodes().isNotEmpty() }

        // "Add" copies the active profile and opens the copy in the editor.
        ui.tapIcon("Add Profile")
        ui.waitFor("Edit Vehicle Profile")
        ui.type("Profile Name (e.g., My Supercar)", "My Zafira")
        ui.type("Make", "Opel")
        ui.tapIcon("Save Profile")
        ui.waitUntil { custom().map { it.name } == listOf("My Zafira") }
        assertEquals("Opel", custom().single().info.make)
        assertEquals(opc.transmission.gearRatios, custom().single().transmission.gearRatios)

        ui.tapIconIn("My Zafira", "Edit")
        ui.type("Model", "OPC")
        // Number fields keep what is typed: a ratio typed into the cleared field is stored, text that is no number is not.
        ui.type("Final Drive Ratio", "4.11")
        ui.type("Max RPM to track", "lots")
        ui.tapIcon("Save Profile")
        ui.waitUntil { custom().single().info.model == "OPC" }
        assertEquals(4.11f to opc.performance.maxRpm, custom().single().let { it.transmission.finalDriveRatio to it.performance.maxRpm })

        // A free user keeps one custom profile.
        ui.tapIcon("Add Profile")
        ui.waitFor("DriveHub Pro")
        ui.tapIcon("Back")
        ui.tapIconIn("My Zafira", "Delete")
        ui.tap("Delete")
        ui.waitUntil { custom().isEmpty() }
    }
}
