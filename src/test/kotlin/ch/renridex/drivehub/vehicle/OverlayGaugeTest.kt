/*
 * Checks that a speed gauge with enableOverlay set is added to the WindowManager as an application
 * overlay only while MainActivity is not in front. Overlays are found by extracting Robolectric's
 * ShadowWindowManagerImpl and filtering its views for OverlayGaugeView. The activity's lifecycle
 * is moved by hand to stand for going to the background and coming back. Test mode supplies the
 * speed, so no adapter is involved.
 */
package ch.renridex.drivehub.vehicle

import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.system.OverlayGaugeView
import ch.renridex.drivehub.vehicle.VehicleRun.app
import ch.renridex.drivehub.vehicle.VehicleRun.obd
import ch.renridex.drivehub.vehicle.VehicleRun.settings
import ch.renridex.drivehub.vehicle.VehicleRun.waitUntil
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** An OBD gauge marked for overlay shows over other apps while DriveHub is in the background. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class OverlayGaugeTest {
    /**
     * Resets the settings before and after, so the overlay gauge added here does not reach other
     * tests.
     */
    @Before @After fun reset() = VehicleRun.resetSettings()

    @Test
    fun theOverlayGaugeShowsTheLiveValueOnlyWhileDriveHubIsInTheBackground() {
        settings { setObdDataSource("test") }
        VehicleRun.addGauge(ElementConfig.VehicleObd(pid = "010D", widgetType = "DIGITAL", showDecimals = false, showDrivingMode = false, enableOverlay = true))
        StartProgram.grantAll(app)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Evaluated again on each call, so every check sees the window manager's current views.
        val overlays = { windows.views.filterIsInstance<OverlayGaugeView>() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val service = VehicleRun.startRequestedObdService()
            waitUntil("test-mode speed") { (obd("010D") ?: 0f) > 0f }
            // Lets 1.5 s of real time pass while in front, so the empty check that follows is not
            // passing just because an overlay has not had time to appear yet.
            VehicleRun.runReal(1500)
            assertTrue("no overlay while DriveHub is in front", overlays().isEmpty())

            // CREATED stops the activity, as when another app comes to the front.
            scenario.moveToState(Lifecycle.State.CREATED)
            waitUntil("the overlay appears over the other app") { overlays().size == 1 }
            val gauge = overlays().single()
            // The window must use TYPE_APPLICATION_OVERLAY, the window type that draws over other
            // apps.
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (gauge.layoutParams as WindowManager.LayoutParams).type)
            waitUntil("the overlay shows the speed") {
                val shown = VehicleRun.drawnTexts(gauge)
                shown.firstOrNull()?.toFloatOrNull()?.let { abs(it - obd("010D")!!) <= 5f } == true && "km/h" in shown
            }

            // RESUMED brings the activity back to the front, and the overlay must then be removed.
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitUntil("the overlay goes when DriveHub is back") { overlays().isEmpty() }
            service.destroy()
        }
    }
}
