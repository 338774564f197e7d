/*
 * Drives the running program with the head unit's broadcasts and checks CanbusManager state, OBD
 * repository values, triggers and the broadcasts their actions send. It also checks the
 * diagnostics log file, its MQTT mirror and the carsetting change dump. Outgoing commands are read
 * back from the shadow application's list of sent broadcasts. Waits go through waitUntil because
 * the work spans the main looper and IO. The settings store persists across tests in the JVM, so
 * @After turns diagnostics off and drops the MqttManager singleton, which @BeforeClass also drops.
 */
package ch.renridex.drivehub.comm

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.canbus.CanbusKeyEvent
import ch.renridex.drivehub.canbus.CanbusState
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.obd.model.OBDParameter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The head unit's vendor broadcasts into the running program (state, keys, triggers),
 * commands out (read back from the sent broadcasts), the diagnostics log and its MQTT mirror.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class CanbusTest {
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    /**
     * A getter, so each use reads app.container again instead of keeping one instance.
     */
    private val container get() = app.container

    /**
     * The list also holds the broadcasts the test itself sent, so every check filters by action.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /**
     * repeatCount 0 is a short press; saveTrigger maps longPress to a repeat of 1, so key(code,
     * repeat = 1) is the matching long press.
     */
    private fun key(code: Int, repeat: Int = 0) =
        Intent("android.car.action.CAR_KEY").putExtra("key", code).putExtra("button", 0).putExtra("repeatCount", repeat)

    private fun saveTrigger(trigger: Trigger.CanbusKeyTrigger) {
        runBlocking { container.triggerRepository.saveTrigger(trigger) }
        val press = CanbusKeyEvent(trigger.keyCode, 0, if (trigger.longPress) 1 else 0)
        // Saving is asynchronous; a key sent before the trigger manager loads the trigger would
        // get the default handling instead.
        waitUntil("trigger ${trigger.id} loaded") { container.triggerManager.hasCustomTriggerForKey(press) }
    }

    @After fun diagnosticsOff() {
        // The settings store outlives this test in the JVM.
        runBlocking { container.settingsRepository.setCanbusDiagnosticsEnabled(false) }
        // Each test's program then gets a fresh MqttManager.
        forgetMqttManager()
    }

    @Test
    fun vendorBroadcastsChangeTheStateAndAKeyFiresItsTrigger() {
        // The trigger's action carries command 0x21 with ext 3, which the asserts below expect
        // back.
        saveTrigger(Trigger.CanbusKeyTrigger(id = "k7", keyCode = 7, actions = listOf(Action.SendCanbusCommand(command = 0x21, extCommand = 3))))

        app.sendBroadcast(Intent("android.car.action.CANBUS_SPEED").putExtra("canbus_speed", 57).putExtra("speed_unit_imperial", false))
        app.sendBroadcast(Intent("android.car.action.ILL_STATE").putExtra("current_state", 1))
        app.sendBroadcast(key(7))

        // The state and OBD asserts after this rely on the speed and light broadcasts, sent
        // earlier, having been handled by the time the trigger's command appears.
        waitUntil("CAN command sent by the trigger") { sent("android.car.action.CMD_TO_CAR_SERVICE").isNotEmpty() }
        val state = container.canbusManager.state.value
        assertEquals(57, state.speed)
        assertTrue(state.isLightOn)
        // The CAN speed is also published as an OBD parameter, as a float.
        assertEquals(57f, container.obdRepository.obdData.value.parameters[OBDParameter.CAN_SPEED.pid]?.value)
        // single() also checks that the key fired the trigger exactly once.
        val cmd = sent("android.car.action.CMD_TO_CAR_SERVICE").single()
        assertEquals(0x21, cmd.getIntExtra("__cmd", -1))
        assertEquals(3, cmd.getIntExtra("__ext_cmd", -1))
    }

    /** Head units send the same fact under different extras (FYT arg_* keys, strings, longs). */
    @Test
    fun everyVendorFormOfTheExtrasIsRead() {
        // Every broadcast is sent before any wait; only the resulting state is checked.
        listOf(
            Intent("android.car.action.BRAKE_STATE").putExtra("arg_int", 1),
            Intent("android.car.action.ACC_STATE").putExtra("arg_boolean", true),
            Intent("android.car.action.BACK_CAR_SETTING_STATE").putExtra("current_state", "1"),
            Intent("android.car.action.DOOR_INFO").putExtra("arg_boolean1", true).putExtra("door_trunk", 1).putExtra("arg_int", 1),
            Intent("android.car.action.OUT_TEMP").putExtra("out_temp", "23.5 °C"),
            Intent("android.car.action.CANBUS_RPM").putExtra("canbus_rpm", 2400L),
            Intent("request.canbus.set_air_info").putExtra("swipe_panel_air_ac", 1)
                .putExtra("swipe_panel_air_left_temp", "21.5°C").putExtra("swipe_panel_air_wind_speed", 3),
            Intent("com.zjinnova.zlink").putExtra("status", "CONNECTED").putExtra("phoneMode", "carplay"),
            Intent("android.car.action.RADIO_SERVICE").putExtra("radio_cmd", "ta_state_on"),
            Intent("android.car.action.NOTIFY_ARM_STATE").putExtra("arm_state", 2),
            Intent("android.car.action.ENTER_SLEEP"),
        ).forEach { app.sendBroadcast(it) }

        // Fields not named keep CanbusState defaults, so equality also requires every other field
        // to stay at its default. The string "23.5 °C" must come out as 23.5f and the Long 2400L
        // as rpm 2400.
        val expected = CanbusState(
            brakeState = true, isAccOn = true, isReverse = true,
            doorFrontRight = true, doorTrunk = true, // arg_int is no door flag
            outTemp = 23.5f, rpm = 2400,
            acEnabled = true, acTemperature = 21.5f, fanSpeed = 3,
            zlinkStatus = "CONNECTED", zlinkPhoneMode = "carplay", radioTaActive = true, armState = 2, isSleeping = true,
        )
        // Compares the whole state, retrying until the default timeout, since the broadcasts are
        // handled asynchronously.
        waitUntil("state from all broadcasts") { container.canbusManager.state.value == expected }
        // The outside temperature is also mirrored into the OBD parameters.
        assertEquals(23.5f, container.obdRepository.obdData.value.parameters[OBDParameter.CAN_OUT_TEMP.pid]?.value)
    }

    /**
     * A key a trigger handles is consumed (an ordered broadcast stops there); a long-press trigger
     * needs a repeat; a key no trigger takes gets the default handling (key 1: volume up).
     */
    @Test
    fun keysGoToTheirTriggerOrToTheDefaultHandling() {
        // Only a long press on key 1 matches this trigger; a short press on key 1 must fall
        // through.
        saveTrigger(Trigger.CanbusKeyTrigger(id = "long1", keyCode = 1, longPress = true, actions = listOf(Action.SendBcButton(4))))
        // Records the key codes that reach the lower-priority receiver, that is, keys the program
        // did not consume.
        val afterApp = mutableListOf<Int>()
        // The head unit's own, lower-priority key receiver.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { afterApp += i.getIntExtra("key", 0) }
        }, IntentFilter("android.car.action.CAR_KEY").apply { priority = 0 }, Context.RECEIVER_EXPORTED)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starts from volume 5, so the default handling must leave it at 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val volume = 5

        // Ordered, so the program's higher-priority receiver can stop delivery. A repeat of 0 does
        // not match the long-press trigger.
        app.sendOrderedBroadcast(key(1), null)
        waitUntil("short press passed on and raised the volume") {
            afterApp == listOf(1) && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume + 1
        }
        // The trigger's SendBcButton did not run on the short press.
        assertTrue(sent("broadcast.car_original.to_canbus.button_request").isEmpty())

        // A repeat of 1 matches the long-press trigger.
        app.sendOrderedBroadcast(key(1, repeat = 1), null)
        waitUntil("long press ran its trigger") { sent("broadcast.car_original.to_canbus.button_request").isNotEmpty() }
        // Drains the main looper so any pending delivery to the later receiver would already show
        // in afterApp.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("the consumed key must not reach the head unit", listOf(1), afterApp)
        // The consumed long press did not raise the volume again.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /** Actions that talk to the head unit, as a trigger or a launcher button runs them. */
    @Test
    fun actionsSendButtonClimateAndRebootCommands() {
        // The actions run as one list with the reboot last, and the test waits for the reboot
        // before reading the earlier sends.
        container.actionExecutor.execute(listOf(
            Action.SendBcButton(5),
            Action.SetAc(enabled = true, temperature = 21f, fanSpeed = 9, recirculation = true),
            Action.RebootCanbus,
        ))
        waitUntil("reboot sent") { sent("com.syu.androidheadunit.action.REBOOT").isNotEmpty() }

        val button = sent("broadcast.car_original.to_canbus.button_request")
        // Both the press and the release for SendBcButton(5) carry key_code 6.
        assertEquals(listOf(6, 6), button.map { it.getIntExtra("key_code", -1) })
        assertEquals("press, then release", listOf(5, 0), button.map { it.getIntExtra("button_state", -1) })
        // One air-switch request: the A/C is not yet reported on, so "enabled" toggles it.
        assertEquals(1, sent("android.car.action_REQUEST_AIR_SWITCH").size)
        val commands = sent("android.car.action.CMD_TO_CAR_SERVICE").map { it.getIntExtra("__cmd", -1) to it.getIntExtra("__ext_cmd", -1) }
        assertEquals("temperature, fan clamped to 7, recirculation on", listOf(0 to 21, 0x20 to 7, 0x21 to 1), commands)

        // The air switch toggles: with the A/C reported on, "on" sends nothing and "off" sends it.
        app.sendBroadcast(Intent("request.canbus.set_air_info").putExtra("swipe_panel_air_ac", 1))
        waitUntil("A/C reported on") { container.canbusManager.state.value.acEnabled }
        // Each pair is the A/C value and the expected running total of switch requests: "on" keeps
        // it at 1 and "off" raises it to 2. The reboot count then goes 2, then 3.
        for ((on, switches) in listOf(true to 1, false to 2)) {
            container.actionExecutor.execute(listOf(Action.SetAc(enabled = on), Action.RebootCanbus))
            // The appended RebootCanbus marks the end of each action list.
            waitUntil("reboot sent after A/C $on") { sent("com.syu.androidheadunit.action.REBOOT").size == switches + 1 }
            assertEquals("A/C $on", switches, sent("android.car.action_REQUEST_AIR_SWITCH").size)
        }
    }

    @Test
    fun diagnosticsLogOnlyWhenEnabled() {
        val log = File(app.filesDir, "DriveHub/canbus_diagnostic.log")
        app.sendBroadcast(Intent("android.car.action.CANBUS_RPM").putExtra("canbus_rpm", 1800))
        waitUntil("rpm read") { container.canbusManager.state.value.rpm == 1800 }
        // Gives any asynchronous write 300 ms to appear before asserting that no log exists.
        Thread.sleep(300)
        assertFalse("diagnostics are off by default", log.exists())

        runBlocking { container.settingsRepository.setCanbusDiagnosticsEnabled(true) }
        app.sendBroadcast(Intent("android.car.action.CANBUS_SPEED").putExtra("canbus_speed", 88).putExtra("speed_unit_imperial", true))
        // Waits for the dashed line, not just the file, before reading the text.
        waitUntil("diagnostics log written") { log.exists() && log.readText().contains("--------") }
        val text = log.readText()
        assertTrue(text, text.contains("ACTION: android.car.action.CANBUS_SPEED"))
        // Speed 88 appears as 88.0 under diag_, as 88 under raw_ and with type Integer; imperial
        // true is logged as 1.
        assertTrue(text, text.contains("diag_canbus_speed: 88.0"))
        assertTrue(text, text.contains("diag_speed_unit_imperial: 1"))
        assertTrue(text, text.contains("raw_canbus_speed: 88"))
        assertTrue(text, text.contains("type_canbus_speed: Integer"))
    }

    /** With diagnostics on, every CAN broadcast is mirrored as telemetry to car/<id>/obd/live. */
    @Test
    fun diagnosticsAreMirroredToMqtt() {
        // Nested use closes in reverse order: car, then watcher, then broker.
        Mosquitto().use { broker ->
            broker.client("car/+/obd/live").use { watcher ->
                startCarOnBroker(app, broker, "can1").use {
                    // Diagnostics are switched on only after the car is connected.
                    runBlocking { container.settingsRepository.setCanbusDiagnosticsEnabled(true) }
                    // A Float extra, so the mirror reports type_out_temp as "Float".
                    app.sendBroadcast(Intent("android.car.action.OUT_TEMP").putExtra("out_temp", 12.5f))
                    // Other telemetry can arrive on the same topic, so only a message carrying
                    // diag_out_temp counts.
                    waitUntil("mirror on the broker") { watcher.on("car/can1/obd/live").any { JSONObject(it).has("diag_out_temp") } }
                    val mirrored = JSONObject(watcher.on("car/can1/obd/live").first { JSONObject(it).has("diag_out_temp") })
                    assertEquals("android.car.action.OUT_TEMP", mirrored.getString("diagnostic_action"))
                    assertEquals(12.5, mirrored.getDouble("diag_out_temp"), 0.001)
                    assertEquals("Float", mirrored.getString("type_out_temp"))
                }
            }
        }
    }

    /** The head unit's carsetting provider changes a value: the running program logs it to the dump the Diagnostics screen shares. */
    @Test
    fun carSettingChangesAreLoggedToTheDump() {
        // Registers the provider under the "carsetting" authority that the program reads.
        Robolectric.setupContentProvider(CarSettingProvider::class.java, "carsetting")
        // The values live in a companion object, so the test sets them without a provider instance
        // and they persist across tests.
        CarSettingProvider.values["fan_level"] = 3
        // Notifies on the fan_level URI; the program's observer then asks the provider for the new
        // value.
        app.contentResolver.notifyChange(Uri.parse("content://carsetting/fan_level"), null)
        // Runs the observer on the main looper before the dump file is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dump = File(app.filesDir, "carsetting_dump.txt").readText()
        assertTrue(dump, dump.contains("fan_level changed → 3"))
    }

    /** Stand-in for the head unit's carsetting provider: answers GET / GETALL from the values a test sets. */
    class CarSettingProvider : ContentProvider() {
        companion object { val values = mutableMapOf<String, Int>() }
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            // GETALL returns every value under its own key; GET returns the value for arg under
            // "VALUE". For example, GET with "fan_level" and fan_level=3 gives VALUE=3. Any other
            // method returns the arg's value under its key.
            values.filterKeys { method == "GETALL" || it == arg }.forEach { (key, value) -> putInt(if (method == "GET") "VALUE" else key, value) }
        }
        override fun onCreate() = true
        /**
         * Only call is answered; query, insert, delete and update return null or 0.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Clears the singleton before the first test of the class, since earlier classes in the
         * JVM may have set it.
         */
        @BeforeClass @JvmStatic fun freshMqtt() = forgetMqttManager()
    }
}
