package ch.renridex.drivehub.vehicle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.renridex.drivehub.obd.model.ObdData
import ch.renridex.drivehub.obd.model.ObdParameterValue
import ch.renridex.drivehub.vehicle.VehicleRun.ADAPTER
import ch.renridex.drivehub.vehicle.VehicleRun.container
import ch.renridex.drivehub.vehicle.VehicleRun.runReal
import ch.renridex.drivehub.vehicle.VehicleRun.settings
import ch.renridex.drivehub.vehicle.VehicleRun.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.elm327.Elm327StandIn
import stubs.elm327.ShadowElm327Device

/** The trip log, recorded from OBD data (TripLogRecorder, started by OBDService), listed, shown, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowElm327Device::class])
class TripLogTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before @After fun reset() {
        Elm327StandIn.unplugAll()
        VehicleRun.resetSettings()
    }

    private val recording get() = container.tripLogRecorder.isRecording.value
    private fun trips() = runBlocking { container.tripLogRepository.allTripLogs.first() }

    /** Starts the program with trip logging on and the car at [rpm] / [speedKmh] behind the adapter. */
    private fun drive(rpm: Float, speedKmh: Float, body: (Elm327StandIn) -> Unit) {
        val elm = Elm327StandIn(ADAPTER).plugIn()
        elm.engine.targetRpm = rpm
        elm.engine.targetSpeedKmh = speedKmh
        settings { setTripLogEnabled(true) }
        VehicleRun.startWithAdapter { body(elm) }
    }

    @Test
    fun aTripIsRecordedFromObdDataThenListedShownAndDeleted() = drive(rpm = 2000f, speedKmh = 36f) { elm ->
        waitUntil("a trip starts") { recording }
        runReal(1500)
        elm.engine.targetRpm = 0f
        waitUntil("the trip ends with the engine off") { !recording }
        val trip = trips().single()
        // 36 km/h all along: the distance follows the time up to the last sample, whatever the number of samples.
        val lastSample = runBlocking { container.tripLogRepository.getEntries(trip.id) }.maxOf { it.timestamp }
        val expectedKm = 36f * (lastSample - trip.startTime) / 3_600_000f
        assertEquals(expectedKm, trip.distanceKm, expectedKm * 0.02f)
        assertEquals(36f, trip.maxSpeedKmh, 0.01f)

        VehicleRun.openScreen("trip_log_list")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("avg 36 km/h", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("avg 36 km/h", substring = true).performClick()
        compose.onNodeWithText("Trip Details").assertExists()
        compose.onNodeWithText("Average speed").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("No trips recorded yet.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(trips().isEmpty())
    }

    /**
     * The start and end rule: RPM above 1200 for 3 s starts a trip, the engine off (0 rpm) for 5 s ends it, idling
     * doesn't; a dip resets the count.
     * Driven through the recorder's own input (as OBDService's collector feeds it), against the wall clock it reads:
     * the waits give the rule at least its time, and a "not yet" is checked only when the time measured around it
     * was inside the rule's window (a loaded machine may oversleep).
     */
    @Test
    fun aTripNeedsThreeSecondsAboveIdleToStartAndFiveWithTheEngineOffToEnd() {
        val recorder = container.tripLogRecorder
        fun feed(rpm: Float) = runBlocking { recorder.onObdUpdate(ObdData(mapOf("010C" to ObdParameterValue(rpm), "010D" to ObdParameterValue(20f)))) }
        fun since(start: Long) = System.currentTimeMillis() - start

        feed(2000f)
        Thread.sleep(2000)
        feed(900f)
        val high = System.currentTimeMillis()
        feed(2000f)
        Thread.sleep(2200)
        feed(2000f)
        if (since(high) < 3000) assertFalse("2 s + 2.2 s above idle with a dip between must not start a trip", recording)
        Thread.sleep(1000)
        feed(2000f)
        assertTrue("a trip starts 3 s after the dip", recording)

        feed(900f)
        Thread.sleep(5200)
        feed(900f)
        assertTrue("idling, as at a traffic light, must not end the trip", recording)
        feed(0f)
        Thread.sleep(2500)
        feed(2000f)
        assertTrue("2.5 s with the engine off must not end the trip", recording)
        val low = System.currentTimeMillis()
        feed(0f)
        Thread.sleep(4000)
        feed(0f)
        if (since(low) < 5000) assertTrue("4 s with the engine off must not end the trip", recording)
        Thread.sleep(1200)
        feed(0f)
        assertFalse("the trip ends after 5 s with the engine off", recording)
        assertEquals(1, trips().size)
    }
}
