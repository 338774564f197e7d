package ch.renridex.drivehub.vehicle

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.di.AppContainer
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.obd.OBDService
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

/** Shared steps of the vehicle tests (not a test). */
object VehicleRun {
    /** The address the program's setting obdDeviceAddress names for the ELM327 stand-in. */
    const val ADAPTER = "00:1D:A5:68:98:8B"

    val app: DriveHubApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    fun <T> settings(block: suspend SettingsRepository.() -> T): T = runBlocking { container.settingsRepository.block() }

    /**
     * The settings these tests change, back at their defaults. The program's DataStore lives for
     * the whole JVM (one per process, as on the device), so settings outlast a test.
     */
    fun resetSettings() = settings {
        setObdDataSource("bluetooth"); setObdDeviceAddress(null); setObdProtocol("0")
        setTripLogEnabled(false); setTripLogAutoStart(true); setSelectedDrivingMode("AUTO")
        setSdvcEnabled(false); setSdvcStrength(1.0f); setSdvcMaxGain(15); setExternalServicesEnabled(true); setLightMode("AUTO")
    }

    /** Current value of a PID in the program's ObdRepository. */
    fun obd(pid: String): Float? = container.obdRepository.obdData.value.parameters[pid]?.value

    /** Whether a PID is at [value] (the adapter's RPM flickers by 0.25 rpm). */
    fun obdNear(pid: String, value: Float, tolerance: Float = 0.5f): Boolean = obd(pid)?.let { abs(it - value) <= tolerance } == true

    fun bluetoothOn() {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }

    /**
     * Lets time pass as on the device: the program's background work runs on real threads against
     * the wall clock, its main-thread work on Robolectric's looper, which is moved on in step.
     */
    fun runReal(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            left -= 20
        }
    }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            runReal(40)
        }
    }

    /**
     * MainActivity asks Android to start OBDService (startForegroundService); Robolectric only
     * records that, so the service is created and started here from the recorded intent, as the
     * system would.
     */
    fun startRequestedObdService(): ServiceController<OBDService> {
        var intent: Intent? = null
        waitUntil("MainActivity starts OBDService", 5_000) {
            intent = shadowOf(app).nextStartedService
            intent != null
        }
        assertEquals(OBDService::class.java.name, intent!!.component?.className)
        return Robolectric.buildService(OBDService::class.java, intent).create().startCommand(0, 1)
    }

    /** Opens a screen through the app's own OPEN_SCREEN broadcast (received by the launcher). */
    fun openScreen(route: String) {
        app.sendBroadcast(Intent("ch.renridex.drivehub.OPEN_SCREEN").setPackage(app.packageName).putExtra("route", route))
    }

    /**
     * Starts the program with every permission, Bluetooth on and obdDeviceAddress at [ADAPTER] (where
     * a test has plugged an [Elm327StandIn] in), and runs [body] while OBDService runs.
     */
    fun startWithAdapter(body: () -> Unit) {
        bluetoothOn()
        settings { setObdDeviceAddress(ADAPTER) }
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = startRequestedObdService()
            body()
            service.destroy()
        }
    }

    /** Puts an OBD gauge on the active layout, as the element editor saves one. */
    fun addGauge(config: ElementConfig.VehicleObd): LauncherElement {
        var layoutId: Long? = null
        waitUntil("the active layout exists") {
            layoutId = runBlocking { container.launcherRepository.getActiveLayoutEntity()?.id }
            layoutId != null
        }
        val element = LauncherElement(
            id = "gauge-" + config.pid, layoutId = layoutId!!, type = ElementType.VEHICLE_OBD,
            x = 600f, y = 100f, width = 300f, height = 200f, zIndex = 50, visible = true, config = config,
            pages = emptyList(), activePageIndex = 0, pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
        )
        runBlocking { container.launcherRepository.saveElement(element) }
        return element
    }

    /** The views of a type in a view tree. */
    inline fun <reified T : View> View.find(): List<T> = tree(this).filterIsInstance<T>()

    fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

    /** The texts a view draws (Robolectric's legacy canvas records them). */
    fun drawnTexts(view: View): List<String> {
        val canvas = Canvas(Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }
}
