/*
 * Checks that the system status repository follows platform state while MainActivity runs. Each
 * value is changed through a Robolectric shadow, a sent broadcast or both, and is then read back
 * from systemStatus. Battery level and orientation are waited for; once they hold, the other
 * fields are asserted directly.
 */
package ch.renridex.drivehub.vehicle

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ActivityScenario
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.system.BluetoothStatus
import ch.renridex.drivehub.system.HeadphoneState
import ch.renridex.drivehub.vehicle.VehicleRun.app
import ch.renridex.drivehub.vehicle.VehicleRun.container
import ch.renridex.drivehub.vehicle.VehicleRun.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The system status (battery, headphones, screen, Bluetooth, orientation) follows the system's broadcasts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class SystemStatusTest {
    @Test
    fun systemStatusFollowsTheSystemBroadcasts() {
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            // A lambda, so each call reads the current value of the state rather than a copy taken
            // at launch.
            val status = { container.systemStatusRepository.systemStatus.value }
            // LANDSCAPE matches the land qualifier in @Config.
            assertEquals("LANDSCAPE", status().orientation)

            // The level is set both on the BatteryManager shadow and in the broadcast extras (17
            // of a scale of 100), so the repository reads 17 from either source.
            shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 17)
            app.sendBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 17).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            )
            app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            // The adapter is switched on before its STATE_ON broadcast is sent, so the shadow and
            // the broadcast agree.
            VehicleRun.bluetoothOn()
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            // +port changes only the orientation of the current configuration; the
            // CONFIGURATION_CHANGED broadcast after it announces the change.
            RuntimeEnvironment.setQualifiers("+port")
            app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))

            // Only these two fields are polled, with a 5 s bound; charging, headphone, screen and
            // Bluetooth are asserted directly once both hold.
            waitUntil("the status follows", 5_000) { status().batteryLevel == 17 && status().orientation == "PORTRAIT" }
            assertTrue(status().isCharging)
            assertEquals(HeadphoneState.CONNECTED, status().headphone)
            assertFalse(status().isScreenOn)
            assertEquals(BluetoothStatus.CONNECTED, status().bluetooth)
        }
    }
}
