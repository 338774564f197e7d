/*
 * Walks the colour profile screen from start to finish. An empty name is refused, then a profile
 * named Night is saved with five hex colours. Its value colour is then changed in place, and
 * finally it is deleted. Each step is checked against the first emission of the repository's
 * custom profiles flow, and the colours are compared as masked 32-bit ARGB values.
 */
package ch.renridex.drivehub.manage

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Colour profiles listed, made with their five colours, edited and deleted, read back from the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ColorProfileTest {
    @get:Rule val ui = ManageScreens()

    @Test
    fun newProfileWithFiveColoursIsEditedAndDeleted() {
        ui.start()
        fun custom() = runBlocking { ui.container.colorProfileRepository.customProfiles.first() }
        // Keeps only the low 32 bits, so a stored colour compares equal to its 0xAARRGGBB literal
        // whatever the higher bits hold.
        fun argb(c: Long) = c and 0xFFFFFFFFL

        ui.open("color_profiles", "Colors")
        ui.waitFor(ColorProfile.DEFAULT.name)
        ui.tapIcon("Add")
        ui.waitFor("Edit Color Profile")
        ui.type("Name", "")
        ui.tapIcon("Save Profile")
        ui.waitFor("Name must not be empty")
        ui.type("Name", "Night")
        ui.type("Label", "#112233")
        ui.type("Value", "#445566")
        // Eight hex digits carry their own alpha (80). The assertion shows that the six-digit
        // entries become opaque (FF).
        ui.type("Needle", "#80FF0000")
        ui.type("Scale", "#778899")
        ui.type("Peak hold", "#00FF00")
        ui.tapIcon("Save Profile")
        ui.waitUntil { custom().any { it.name == "Night" } }
        val night = custom().single()
        assertEquals(
            listOf(0xFF112233L, 0xFF445566L, 0x80FF0000L, 0xFF778899L, 0xFF00FF00L),
            with(night) { listOf(labelColor, valueColor, needleColor, scaleColor, peakHoldColor) }.map(::argb),
        )

        ui.scrollTo("Night")
        ui.tapIconIn("Night", "Edit")
        ui.waitFor("Edit Color Profile")
        ui.type("Value", "#FFFFFF")
        ui.tapIcon("Save Profile")
        // The id must stay the same, so the edit updated the profile rather than adding a new one.
        ui.waitUntil { custom().single().let { argb(it.valueColor) == 0xFFFFFFFFL && it.id == night.id } }

        ui.scrollTo("Night")
        ui.tapIconIn("Night", "Delete")
        ui.waitUntil { custom().isEmpty() }
    }
}
