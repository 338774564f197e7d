package ch.renridex.drivehub.vehicle

import androidx.test.core.app.ActivityScenario
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.system.OverlayGaugeView
import ch.renridex.drivehub.vehicle.VehicleRun.ADAPTER
import ch.renridex.drivehub.vehicle.VehicleRun.app
import ch.renridex.drivehub.vehicle.VehicleRun.container
import ch.renridex.drivehub.vehicle.VehicleRun.find
import ch.renridex.drivehub.vehicle.VehicleRun.obd
import ch.renridex.drivehub.vehicle.VehicleRun.obdNear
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
import stubs.elm327.Elm327StandIn
import stubs.elm327.ShadowElm327Device

/** OBD over an ELM327 Bluetooth adapter (connect, poll, DTC scan/clear) and its test mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowElm327Device::class])
class ObdTest {
    @Before @After fun reset() {
        Elm327StandIn.unplugAll()
        VehicleRun.resetSettings()
    }

    @Test
    fun elm327ValuesReachObdRepositoryAndDtcsAreScannedAndCleared() {
        val elm = Elm327StandIn(ADAPTER).plugIn()
        elm.engine.apply { targetRpm = 2500f; targetSpeedKmh = 72f; coolantC = 88f; dtcs += listOf("P0133", "C0300", "U0100", "B1234") }
        VehicleRun.bluetoothOn()
        // The service takes the adapter address from the settings, so it is stored before the
        // service is started.
        settings { setObdDeviceAddress(ADAPTER) }
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = VehicleRun.startRequestedObdService()
            waitUntil("RPM, speed, coolant and voltage from the adapter") {
                obdNear("010C", 2500f) && obd("010D") == 72f && obd("0105") == 88f && obd("ATRV") == 12.6f
            }
            assertEquals(ConnectionStatus.RUNNING, container.telemetryRepository.connectionStatus.value)
            // The first seven requests must be the setup AT commands followed by 0100, in exactly
            // this order, so any change to the service's start-up sequence breaks this assertion.
            assertEquals(listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0", "0100"), elm.received.take(7))
            // Only what an ELM327 understands goes out: AT commands and hex requests, never the
            // program's own virtual PIDs (gear, boost, CAN values).
            assertTrue(elm.received.toString(), elm.received.all { it.startsWith("AT") || it.matches(Regex("[0-9A-F]+")) })

            // Scan and clear are started on telemetryRepository, but their results are read from
            // obdRepository.dtcCodes.
            container.telemetryRepository.scanDtcs()
            waitUntil("DTCs scanned") { container.obdRepository.dtcCodes.value == listOf("P0133", "C0300", "U0100", "B1234") }
            container.telemetryRepository.clearDtcs()
            waitUntil("DTCs cleared") { container.obdRepository.dtcCodes.value.isEmpty() }
            assertTrue(elm.engine.dtcs.isEmpty())

            // Stopping the service closes the Bluetooth connection.
            service.destroy()
            waitUntil("the adapter is let go", 5_000) { elm.openConnections == 0 }
        }
    }

    @Test
    fun testModeDataReachesObdRepositoryAndTheLauncherGauge() {
        // With the "test" source, neither Bluetooth nor an adapter is set up; the program produces
        // the values itself.
        settings { setObdDataSource("test") }
        // A digital speed gauge without decimals, so its first drawn text should parse as a number
        // close to the current speed.
        VehicleRun.addGauge(ElementConfig.VehicleObd(pid = "010D", widgetType = "DIGITAL", showDecimals = false, showDrivingMode = false))
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val service = VehicleRun.startRequestedObdService()
            // A missing PID counts as 0, so the wait holds only once RPM has reached 1000 and
            // speed is above zero.
            waitUntil("test-mode RPM and speed") { (obd("010C") ?: 0f) >= 1000f && (obd("010D") ?: 0f) > 0f }
            waitUntil("the gauge on the launcher shows the speed") {
                var shown: List<String> = emptyList()
                // onActivity reads the view tree on the main thread. find collects every
                // OverlayGaugeView under the decor view, and drawnTexts gives the strings each one
                // drew.
                scenario.onActivity { a -> shown = a.window.decorView.find<OverlayGaugeView>().flatMap { VehicleRun.drawnTexts(it) } }
                val speed = obd("010D")!!
                // The drawn number may lag the repository, so a 5 km/h gap is accepted: drawn 63
                // with speed 66.4 passes. The unit label must be drawn as well.
                shown.firstOrNull()?.toFloatOrNull()?.let { abs(it - speed) <= 5f } == true && "km/h" in shown
            }
            assertEquals(ConnectionStatus.RUNNING, container.telemetryRepository.connectionStatus.value)
            service.destroy()
        }
    }

    /** Error path: with no adapter in range the source reports ERROR and retries; once the adapter is there it connects. */
    @Test
    fun withoutTheAdapterTheSourceReportsAnErrorAndReconnectsWhenItIsThere() {
        VehicleRun.bluetoothOn()
        settings { setObdDeviceAddress(ADAPTER) }
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = VehicleRun.startRequestedObdService()
            waitUntil("the connection fails") { container.telemetryRepository.connectionStatus.value == ConnectionStatus.ERROR }
            val elm = Elm327StandIn(ADAPTER).plugIn()
            elm.engine.targetRpm = 900f
            waitUntil("the retry connects") { obdNear("010C", 900f) }
            assertEquals(ConnectionStatus.RUNNING, container.telemetryRepository.connectionStatus.value)
            assertEquals(1, elm.connections)
            service.destroy()
        }
    }
}
