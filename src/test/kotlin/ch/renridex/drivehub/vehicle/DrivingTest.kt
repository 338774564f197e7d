package ch.renridex.drivehub.vehicle

import android.media.AudioManager
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.vehicle.VehicleRun.ADAPTER
import ch.renridex.drivehub.vehicle.VehicleRun.app
import ch.renridex.drivehub.vehicle.VehicleRun.container
import ch.renridex.drivehub.vehicle.VehicleRun.obd
import ch.renridex.drivehub.vehicle.VehicleRun.runReal
import ch.renridex.drivehub.vehicle.VehicleRun.settings
import ch.renridex.drivehub.vehicle.VehicleRun.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.elm327.Elm327StandIn
import stubs.elm327.ShadowElm327Device

/** Driving-mode detection, shift light and speed-dependent volume (SDVC), from the adapter's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowElm327Device::class])
class DrivingTest {
    /**
     * Runs both before and after each test, so no plugged-in adapter or changed setting carries
     * over into another test.
     */
    @Before @After fun reset() {
        Elm327StandIn.unplugAll()
        VehicleRun.resetSettings()
    }

    /**
     * A getter, so each read goes through the current container.
     */
    private val telemetry get() = container.telemetryRepository

    @Test
    fun drivingModeAndShiftLightFollowTheEngine() {
        val elm = Elm327StandIn(ADAPTER).plugIn()
        // Standard profile, 2nd gear near the rev limit with full throttle.
        elm.engine.apply { targetRpm = 6400f; targetSpeedKmh = 111f; throttlePct = 90f }
        VehicleRun.startWithAdapter {
            waitUntil("sport mode and the shift light") { telemetry.effectiveDrivingMode.value == DrivingMode.SPORT && telemetry.isShiftActive.value }
            // obd returns a Float, hence 2f for 2nd gear.
            assertEquals(2f, obd("VIRTUAL_GEAR"))

            // Cruising in 4th, light throttle.
            elm.engine.apply { targetRpm = 2000f; targetSpeedKmh = 70f; throttlePct = 10f }
            waitUntil("4th gear, economy mode, shift light off") {
                obd("VIRTUAL_GEAR") == 4f && telemetry.effectiveDrivingMode.value == DrivingMode.ECONOMY && !telemetry.isShiftActive.value
            }

            // A mode chosen by the driver overrides the detection.
            settings { setSelectedDrivingMode("SPORT") }
            waitUntil("the chosen mode applies") { telemetry.effectiveDrivingMode.value == DrivingMode.SPORT }
            // The engine still has cruising values here; half a second of real time shows that
            // detection does not take the chosen mode back.
            runReal(500)
            assertEquals(DrivingMode.SPORT, telemetry.effectiveDrivingMode.value)
        }
    }

    /** SDVC: one volume step per 15 km/h (strength 1), at most sdvcMaxGain; a change by the user becomes the new base. */
    @Test
    fun speedDependentVolumeRisesWithSpeedAndKeepsTheUsersLevel() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Volume 5 is the base the gain is added to.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val volume = { audio.getStreamVolume(AudioManager.STREAM_MUSIC) }
        val elm = Elm327StandIn(ADAPTER).plugIn()
        elm.engine.apply { targetRpm = 800f; targetSpeedKmh = 0f }
        settings { setSdvcEnabled(true); setSdvcStrength(1.0f); setSdvcMaxGain(3) }
        VehicleRun.startWithAdapter {
            // obd is null before the first reading, hence `?: 0f`; the 800 rpm idle target passes
            // the 700 threshold once data flows.
            waitUntil("the adapter's data arrives") { (obd("010C") ?: 0f) > 700f }
            runReal(300)
            // At 0 km/h the gain is 0, so the base 5 is unchanged.
            assertEquals(5, volume())

            elm.engine.targetSpeedKmh = 60f
            // 60 / 15 = 4 steps at strength 1, capped by sdvcMaxGain 3, so 5 + 3 = 8.
            waitUntil("the volume rises by 3 steps (60 km/h is 4, capped at 3)") { volume() == 8 }
            runReal(500)
            assertEquals(8, volume())

            // The user sets 6 while the gain is 3, making the base 3; the volume must stay at 6.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
            runReal(500)
            assertEquals("the user's level stays", 6, volume())
            // A level under the current gain (base below 0) stays too.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
            // 2 − 3 gives a base of −1; the longer wait shows the user's level is still not
            // overridden.
            runReal(1500)
            assertEquals("the user's low level stays", 2, volume())
            // Back to 6, so the base is again 6 − 3 = 3.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
            runReal(500)

            settings { setSdvcEnabled(false) }
            // With SDVC off the gain goes and only the base remains: 6 − 3 = 3.
            waitUntil("turning SDVC off goes back to the base under the user's level") { volume() == 3 }
        }
    }
}
