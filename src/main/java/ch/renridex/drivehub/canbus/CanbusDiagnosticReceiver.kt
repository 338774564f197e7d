/*
 * Listens for car CAN bus broadcasts (speed, RPM, outside temperature, ID, UI and updater changes)
 * and flattens each intent's extras into a telemetry map. When the diagnostics setting is on, it
 * publishes that map over MQTT and appends it to a text log. register keeps the application
 * context, registers for the broadcasts and starts a background loop that queries a car data
 * content provider for all its values. unregister cancels that loop. Both paths read the same
 * settings flow on every event and use serializeValue to turn extras of any type into strings.
 */
package ch.renridex.drivehub.canbus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.mqtt.MqttManager
import ch.renridex.drivehub.system.LogManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CanbusDiagnosticReceiver(
    private val logManager: LogManager?,
    private val mqttManager: MqttManager,
    private val applicationScope: CoroutineScope,
    private val settingsRepository: SettingsRepository
) : BroadcastReceiver() {

    /**
     * Set only while performSnapshot runs inside the polling loop. A direct performSnapshot call
     * does not touch it.
     */
    internal val isPolling = AtomicBoolean(false)
    private var pollingJob: Job? = null
    /**
     * Keyed by provider key; each value pairs the serialized value with its simple type name.
     */
    private var previousData: Map<String, Pair<String, String>> = emptyMap()
    /**
     * Counts only snapshots where the provider returned a non-null bundle.
     */
    private var snapshotCount = 0
    private var context: Context? = null

    fun register(context: Context) {
        // Stores the application context rather than the caller's, so getLogFile can use its files
        // directory later.
        this.context = context.applicationContext
        val filter = IntentFilter().apply {
            addAction("android.car.action.CANBUS_SPEED")
            addAction("android.car.action.CANBUS_RPM")
            addAction("android.car.action.OUT_TEMP")
            addAction("android.car.action.CANBUS_ID_CHANGED")
            addAction("android.car.action.CANBUS_UI_CHANGED")
            addAction("android.car.action.CANBUS_UPDATER")
        }
        try {
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_EXPORTED lets broadcasts sent by other apps arrive.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(this, filter)
            }
            logManager?.canbus("Diagnostic: CAN bus receiver registered")
        } catch (e: Exception) {
            logManager?.canbus("Diagnostic: Registration failed", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
        startPolling(context)
    }

    fun unregister(context: Context) {
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed so the polling job is still cancelled.
            context.unregisterReceiver(this)
            logManager?.canbus("Diagnostic: CAN bus receiver unregistered")
        } catch (_: Exception) {
        }
        pollingJob?.cancel()
        pollingJob = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        val extras = intent.extras
        
        val data = mutableMapOf<String, Any>()
        data["diagnostic_action"] = action
        
        // Each extra yields two entries. For example, an Int extra canbus_rpm=2500 gives
        // raw_canbus_rpm "2500" and type_canbus_rpm "Integer".
        extras?.keySet()?.forEach { key ->
            val value = extras.get(key)
            data["raw_$key"] = serializeValue(value)
            data["type_$key"] = value?.javaClass?.simpleName ?: "null"
        }

        // Only these three actions get parsed diag_ fields; the ID, UI and updater actions carry
        // just raw_ and type_ entries.
        when (action) {
            "android.car.action.CANBUS_SPEED" -> {
                val rawValue = getAnyNumber(intent, "canbus_speed")
                val isImperial = intent.getBooleanExtra("speed_unit_imperial", false)
                // A missing or unparsable extra becomes 0f, so a zero speed looks the same as an
                // absent one.
                data["diag_canbus_speed"] = rawValue
                data["diag_speed_unit_imperial"] = if (isImperial) 1 else 0
            }
            "android.car.action.CANBUS_RPM" -> {
                data["diag_canbus_rpm"] = getAnyNumber(intent, "canbus_rpm")
            }
            "android.car.action.OUT_TEMP" -> {
                data["diag_out_temp"] = getAnyNumber(intent, "out_temp")
            }
        }
        
        logManager?.canbus("Diagnostic CAN Data: $action")
        
        // Blocks the broadcast thread until the settings flow emits. Reading it on every broadcast
        // means toggling the setting takes effect on the next intent.
        val enabled = runBlocking { settingsRepository.canbusDiagnosticsEnabled.first() }
        if (enabled) {
            mqttManager.publishTelemetry(data)
            logToFile(action, data)
        }
    }

    /**
     * A Number converts directly and a String is parsed. For example, "42.5" gives 42.5f, while
     * "abc", a Boolean or an absent key gives 0f.
     */
    private fun getAnyNumber(intent: Intent, key: String): Float {
        val extras = intent.extras ?: return 0f
        val value = extras.get(key) ?: return 0f
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: 0f
            else -> 0f
        }
    }

    private fun startPolling(context: Context) {
        val startTime = System.currentTimeMillis()
        pollingJob = applicationScope.launch(Dispatchers.IO) {
            // Runs until the job is cancelled; delay is a cancellation point.
            while (isActive) {
                val elapsed = System.currentTimeMillis() - startTime
                
                // Atomic check-and-set to prevent overlapping snapshots
                if (isPolling.compareAndSet(false, true)) {
                    try {
                        performSnapshot(context)
                    } finally {
                        isPolling.set(false)
                    }
                }
                
                // Elapsed time is taken before the snapshot. At 59,000 ms the next wait is 5 s,
                // and at 61,000 ms it is 15 s.
                val intervalMs = if (elapsed < 60_000) 5_000L else 15_000L
                delay(intervalMs)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught", "MaxLineLength")
    internal fun performSnapshot(context: Context) {
        // Checked on each snapshot, so disabling diagnostics stops provider queries while the loop
        // keeps ticking.
        val enabled = runBlocking { settingsRepository.canbusDiagnosticsEnabled.first() }
        if (!enabled) return
        val bundle = try {
            val contentUri = Uri.parse("content://car_data/")
            // Calls the provider method GETALL with the argument DriveHub. Any exception, such as
            // an unknown authority, is logged and the snapshot is skipped.
            context.contentResolver.call(contentUri, "GETALL", "DriveHub", null)
        } catch (e: Exception) {
            logManager?.canbus("Diagnostic: Provider error", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            return
        }
        if (bundle == null) {
            logManager?.canbus("Diagnostic: Provider returned null bundle", "WARN")
            return
        }
        snapshotCount++
        val currentData = bundle.keySet().associateWith { key ->
            val value = bundle.get(key)
            Pair(serializeValue(value), value?.javaClass?.simpleName ?: "null")
        }
        // Replaced wholesale; keys missing from this bundle are dropped.
        previousData = currentData
    }

    private fun logToFile(action: String, data: Map<String, Any>) {
        // Each call launches its own IO coroutine, so onReceive returns without waiting for the
        // write. Concurrent entries may be appended in any order.
        applicationScope.launch(Dispatchers.IO) {
            try {
                val logFile = getLogFile()
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                val sb = StringBuilder()
                sb.append("[$timestamp] ACTION: $action\n")
                // Keys are written alphabetically, and diagnostic_action is omitted because the
                // header line already shows it.
                data.keys.sorted().filter { it != "diagnostic_action" }.forEach { key ->
                    sb.append("  $key: ${data[key]}\n")
                }
                sb.append("--------------------------------------------------\n")
                logFile.appendText(sb.toString())
            } catch (e: Exception) {
                logManager?.canbus("Diagnostic: File logging failed", "WARN", mapOf("error" to (e.message ?: "unknown")))
            }
        }
    }

    private fun getLogFile(): File {
        val ctx = context
        // Fallback path used when register has not run, so no context is stored.
        val logDir = if (ctx == null) {
            File("/data/data/ch.renridex.drivehub/files/DriveHub").apply { mkdirs() }
        } else {
            File(ctx.filesDir, "DriveHub").apply { if (!exists()) mkdirs() }
        }
        return File(logDir, "canbus_diagnostic.log")
    }

    private fun serializeValue(value: Any?): String {
        // Null becomes the literal text null rather than an empty string.
        if (value == null) return "null"
        return try {
            // Byte arrays print both forms. For example, bytes 10 and -1 give "Hex: [0AFF] Dec:
            // [10,-1]". Object arrays recurse per element, while primitive arrays use each
            // element's own toString.
            when (value) {
                is ByteArray -> "Hex: [${value.joinToString("") { "%02X".format(it) }}] Dec: [${value.joinToString(",")}]"
                is IntArray -> value.joinToString(prefix = "[", postfix = "]")
                is LongArray -> value.joinToString(prefix = "[", postfix = "]")
                is FloatArray -> value.joinToString(prefix = "[", postfix = "]")
                is ShortArray -> value.joinToString(prefix = "[", postfix = "]")
                is BooleanArray -> value.joinToString(prefix = "[", postfix = "]")
                is CharArray -> value.joinToString(prefix = "[", postfix = "]")
                is DoubleArray -> value.joinToString(prefix = "[", postfix = "]")
                is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { serializeValue(it) }
                is android.os.Bundle -> {
                    val sb = StringBuilder("Bundle{")
                    // Nested bundles recurse, giving output such as Bundle{a=1, b=[2, 3]}.
                    sb.append(value.keySet().joinToString(", ") { "$it=${serializeValue(value.get(it))}" })
                    sb.append("}")
                    sb.toString()
                }
                else -> value.toString()
            }
        } catch (_: Exception) {
            "<Serialization Error>"
        }
    }
}
