/*
 * Filters app log messages using two settings flags, writes each accepted message to Android
 * logcat and passes it to a LokiLogSink as a timestamped LogEntry, and publishes counters as
 * StateFlows. The flags start false and are set by collectors launched in init on the given scope,
 * so messages logged before the settings flows emit are dropped. totalLogged is counted here,
 * while totalSent and queueSize are copied from the sink by a loop that polls every second. The
 * tag-based overload and the per-module helpers all end in the four-argument log.
 */
package ch.renridex.drivehub.system

import android.content.Context
import android.util.Log
import ch.renridex.drivehub.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LogManager(
    context: Context,
    private val settingsRepository: SettingsRepository,
    private val scope: CoroutineScope
) {
    private val logSink: LogSink = LokiLogSink(context.applicationContext, scope)

    /**
     * These cached settings are written only by the collectors in init and are read on every log
     * call.
     */
    private var isLoggingEnabled = false
    private var isVerboseEnabled = false

    private val _totalLogged = MutableStateFlow(0L)
    val totalLogged: StateFlow<Long> = _totalLogged.asStateFlow()

    private val _totalSent = MutableStateFlow(0L)
    val totalSent: StateFlow<Long> = _totalSent.asStateFlow()

    private val _queueSize = MutableStateFlow(0)
    val queueSize: StateFlow<Int> = _queueSize.asStateFlow()

    init {
        scope.launch {
            settingsRepository.loggingEnabled.collect { isLoggingEnabled = it }
        }
        scope.launch {
            settingsRepository.verboseLogging.collect { isVerboseEnabled = it }
        }
        
        if (logSink is LokiLogSink) {
             // This loop never exits on its own and stops only when scope is cancelled.
             scope.launch {
                // Mirror the sink's counters once per second
                while (true) {
                    _totalSent.value = logSink.getSentCount()
                    _queueSize.value = logSink.getQueueSize()
                    delay(1000)
                }
            }
        }
    }

    fun log(module: String, message: String, level: String = "INFO", extras: Map<String, String>? = null) {
        // Verbose entries need both flags on, while other levels need only loggingEnabled.
        if (!isLoggingEnabled) return
        if (level == "VERB" && !isVerboseEnabled) return
        
        // The count is taken after filtering, so totalLogged counts only entries that reach logcat
        // and the sink.
        _totalLogged.update { it + 1 }
        
        // An unknown level such as "DEBUG" goes to Log.d, but the LogEntry keeps the original
        // level string.
        when (level) {
            "INFO" -> Log.i(module, message)
            "VERB" -> Log.v(module, message)
            "WARN" -> Log.w(module, message)
            "ERROR" -> Log.e(module, message)
            else -> Log.d(module, message)
        }
        
        logSink.log(LogEntry(System.currentTimeMillis(), module, level, message, extras))
    }

    fun log(tag: String, message: String, isVerbose: Boolean = false) {
        val level = if (isVerbose) "VERB" else "INFO"
        // Generic app-wide tags are grouped under the "core" module
        val mappedModule = when (tag.lowercase()) {
            "system", "drivehub", "app" -> "core"
            else -> tag
        }
        log(mappedModule, message, level)
    }

    /**
     * Each helper fixes the module name and passes level and extras through unchanged.
     */
    fun media(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("media", msg, level, data)
    fun obd(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("obd", msg, level, data)
    fun canbus(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("canbus", msg, level, data)
    fun ui(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("ui", msg, level, data)
    fun layout(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("layout", msg, level, data)
    fun service(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("service", msg, level, data)
    fun network(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("network", msg, level, data)
    fun trigger(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("trigger", msg, level, data)
    fun voice(msg: String, level: String = "INFO", data: Map<String, String>? = null) = log("voice", msg, level, data)

    fun resetStats() {
        // Only totalLogged is reset here, and totalSent and queueSize follow whatever the sink
        // reports on its next poll.
        _totalLogged.value = 0
        if (logSink is LokiLogSink) {
            logSink.resetStats()
        }
    }

    fun clearLogs() = resetStats()
    fun shareLogs() { }
}
