/*
 * Publishes vehicle telemetry and sync messages to an MQTT broker and hands incoming messages to
 * collectors, with one shared instance per process. connect() runs under a mutex and reads the
 * settings flows. It picks an ssl or tcp scheme and builds a Paho async client with automatic
 * reconnect. That client's callback keeps the connection StateFlow current and pushes each
 * received message into an unbounded SharedFlow. subscribe and both publish methods launch on an
 * IO scope and use whatever client mqttClient holds, so they have an effect only after a
 * successful connect. disconnect() takes the same mutex, so it cannot interleave with a connect
 * attempt.
 */
package ch.renridex.drivehub.obd.mqtt

import android.content.Context
import android.util.Log
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.system.LogManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * MQTT Manager for publishing OBD data to MQTT broker
 */
class MqttManager private constructor(
    context: Context,
    private val settings: SettingsRepository,
    private val logManager: LogManager? = null
) {
    private val TAG = "MqttManager"
    /**
     * Checked in messageArrived: a larger payload is logged and dropped and never reaches
     * incomingMessages.
     */
    private val MAX_MQTT_PAYLOAD_BYTES = 256 * 1024  // 256 KB incoming message limit
    private var mqttClient: MqttAsyncClient? = null
    /**
     * With a buffer of one, a single pending request waits for a slow collector instead of
     * suspending the emitter. An emit with no collector at all is simply discarded.
     */
    private val connectTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val connectRequests: SharedFlow<Unit> = connectTrigger.asSharedFlow()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        @Volatile
        private var INSTANCE: MqttManager? = null

        // Double-checked locking: once an instance exists, the arguments of later calls are
        // ignored.
        fun getInstance(context: Context, settingsRepository: SettingsRepository, logManager: LogManager? = null): MqttManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MqttManager(context.applicationContext, settingsRepository, logManager).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val connectionMutex = Mutex()

    private val _isConnected = MutableStateFlow(false)
    val isConnectedFlow: StateFlow<Boolean> = _isConnected.asStateFlow()
    /**
     * Asks the live client, so it can differ from isConnectedFlow. For example, during an
     * automatic reconnect connectionLost has cleared the flow while this getter still reflects the
     * client. Both publish methods gate on this getter.
     */
    val isConnected: Boolean get() = mqttClient?.isConnected == true

    /**
     * Every message is kept in order (a burst of retained sync messages arrives at once); SyncManager
     * drops exact repeats itself.
     */
    private val _incomingMessages = MutableSharedFlow<Pair<String, String>?>(extraBufferCapacity = Channel.UNLIMITED)
    /**
     * Fed with tryEmit from the Paho callback thread. With an unlimited buffer, tryEmit never
     * fails for lack of space. Only non-null pairs are emitted here.
     */
    val incomingMessages: SharedFlow<Pair<String, String>?> = _incomingMessages.asSharedFlow()

    // Throttling logic
    private val lastPublishTimes = ConcurrentHashMap<String, Long>()
    /**
     * Both maps are keyed by telemetry id and hold the last sent value and time. Entries are never
     * removed, so they grow with the set of distinct ids.
     */
    private val lastPublishedValues = ConcurrentHashMap<String, Any>()

    /**
     * Emit connect request to observer (requires coroutine context)
     */
    suspend fun requestConnect() {
        connectTrigger.emit(Unit)
    }

    private fun closeQuietly(client: MqttAsyncClient) {
        // A zero quiesce time and a 500 ms disconnect wait. Errors are swallowed because the
        // client may already be closed or may never have connected.
        try { client.disconnectForcibly(0, 500) } catch (_: Exception) {}
        try { client.close() } catch (_: Exception) {}
    }

    /**
     * Connect to MQTT broker
     */
    suspend fun connect() = connectionMutex.withLock {
        // Any exception in the attempt, including a failed settings read, ends in the catch below,
        // which clears the flag and logs the error.
        try {
            // Already connected — keep the connection state flow in sync
            if (isConnected) {
                _isConnected.value = true
                return@withLock
            }

            // External services master switch must be enabled
            if (!settings.getExternalServicesEnabled().first()) {
                return@withLock
            }
            if (!settings.getMqttEnabled().first()) {
                return@withLock
            }

            val host = settings.getMqttHost().first()
            val port = settings.getMqttPort().first()
            val username = settings.getMqttUsername().first()
            val password = settings.getMqttPassword().first()
            val vehicleId = settings.getMqttVehicleId().first()
            val allowInsecure = settings.getMqttAllowInsecure().first()

            // Empty host, username or password returns without logging. As a result, the two
            // isNotEmpty checks in the options below are always true.
            if (host.isEmpty()) return@withLock
            if (username.isEmpty()) return@withLock
            if (password.isEmpty()) return@withLock

            // Scheme selection based on port
            val portInt = port.toIntOrNull() ?: run {
                logManager?.network("MQTT Invalid port", "ERROR", mapOf("port" to port, "error" to "not a number"))
                return@withLock
            }

            val serverUri = when (portInt) {
                8883 -> "ssl://$host:$port"
                else -> {
                    if (!allowInsecure) {
                        logManager?.network(
                            "MQTT plaintext connection blocked (port != 8883). " +
                            "Enable 'Allow Insecure' in settings to override.",
                            "ERROR",
                            mapOf("port" to port)
                        )
                        return@withLock
                    }
                    Log.w(TAG, "MQTT connecting over unencrypted tcp:// - credentials may be exposed (user explicitly allowed insecure)")
                    val uri = "tcp://$host:$port"
                    logManager?.network("Insecure MQTT transport (user allowed)", "WARN", mapOf("uri" to uri))
                    uri
                }
            }

            val clientInfo = (vehicleId.ifEmpty { "launcher" })
            // For example, an empty vehicleId at a time ending in 1234 gives
            // "drivehub-launcher-1234".
            val clientId = "drivehub-$clientInfo-${System.currentTimeMillis() % 10000}"

            // Log connection attempt
            logManager?.network("Connecting to MQTT", data = mapOf(
                "uri" to serverUri,
                "client" to clientId
            ))

            // mqttClient is assigned only once the connection completes (connectComplete, or the
            // wait below returning), so a failed or timed-out attempt leaves the field unchanged.
            mqttClient?.let { withContext(Dispatchers.IO) { closeQuietly(it) } }
            mqttClient = MqttAsyncClient(serverUri, clientId, MemoryPersistence()).apply {
                val options = MqttConnectOptions().apply {
                    isAutomaticReconnect = true
                    isCleanSession = true
                    // A 10 s broker timeout, longer than the 5 s wait below. The gap lets a slow
                    // connect finish after the wait gives up.
                    connectionTimeout = 10
                    keepAliveInterval = 60

                    if (username.isNotEmpty()) userName = username
                    if (password.isNotEmpty()) this.password = password.toCharArray()
                }

                setCallback(object : MqttCallbackExtended {
                    // Called on the first connect and again after each automatic reconnect.
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        mqttClient = this@apply // before the flag: its collectors subscribe through mqttClient
                        _isConnected.value = true
                        logManager?.network("MQTT Connection complete", data = mapOf("reconnect" to reconnect.toString()))
                    }
                    // Only the flag changes here. Paho's automatic reconnect retries, and
                    // connectComplete sets the flag true again when it succeeds.
                    override fun connectionLost(cause: Throwable?) {
                        _isConnected.value = false
                        logManager?.network("MQTT Connection lost", "ERROR", mapOf("error" to (cause?.message ?: "unknown")))
                    }
                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        if (topic != null && message != null) {
                            if (message.payload.size > MAX_MQTT_PAYLOAD_BYTES) {
                                Log.w(TAG, "MQTT message too large (${message.payload.size} bytes), dropping")
                                return
                            }
                            // The payload bytes are decoded with the platform default charset.
                            _incomingMessages.tryEmit(topic to String(message.payload))
                        }
                    }
                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })

                // Moves the blocking waitForCompletion off the caller's dispatcher.
                withContext(Dispatchers.IO) {
                    try {
                        this@apply.connect(options).waitForCompletion(5000)
                    } catch (e: Exception) {
                        // Past the 5 s wait Paho goes on connecting (connectionTimeout) and connectComplete adopts the client.
                        if ((e as? MqttException)?.reasonCode != MqttException.REASON_CODE_CLIENT_TIMEOUT.toInt()) closeQuietly(this@apply)
                        // The rethrow reaches the outer catch, which clears the flag, even on a
                        // timeout where connectComplete may still set it true later.
                        throw e
                    }
                }
            }

            // Reached only when the wait returned without an exception, after mqttClient has been
            // assigned.
            _isConnected.value = true
            logManager?.network("MQTT Connected successfully")
        } catch (e: Exception) {
            _isConnected.value = false
            logManager?.network("MQTT Connection failed", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Subscribe to a topic
     */
    fun subscribe(topic: String) {
        // Returns at once; the subscription runs on the scope with QoS 1. A null client makes the
        // subscribe call a no-op.
        scope.launch {
            try {
                mqttClient?.subscribe(topic, 1)
                logManager?.network("Subscribed to MQTT topic", data = mapOf("topic" to topic))
            } catch (e: Exception) {
                logManager?.network("MQTT Subscribe failed", "ERROR", mapOf("topic" to topic, "error" to (e.message ?: "unknown")))
            }
        }
    }

    /**
     * Publish a synchronization message that ignores throttling
     */
    fun publishSync(subTopic: String, payload: String) {
        // Checked before launching, against the live client.
        if (!isConnected) return
        scope.launch {
            val vehicleId = settings.getMqttVehicleId().first()
            if (vehicleId.isEmpty()) return@launch

            // Publishes to car/<vehicleId>/sync/<subTopic> with QoS 1 and the retained flag, so
            // the broker keeps the last message per subTopic for later subscribers.
            try {
                // Add a timestamp when the payload is JSON
                val finalPayload = try {
                    JSONObject(payload).apply {
                        put("ts", System.currentTimeMillis())
                    }.toString()
                } catch (e: Exception) {
                    payload // Send as raw string if not valid JSON
                }

                // QoS 1, retained
                mqttClient?.publish("car/$vehicleId/sync/$subTopic", finalPayload.toByteArray(), 1, true)
            } catch (e: Exception) {
                logManager?.network("MQTT Sync publish failed", "ERROR", mapOf("subTopic" to subTopic, "error" to (e.message ?: "unknown")))
            }
        }
    }

    /**
     * Disconnect from MQTT broker
     */
    fun disconnect() {
        // Asynchronous, so it returns before the client is closed. The mutex makes it wait for any
        // connect attempt already in progress.
        scope.launch {
            connectionMutex.withLock {
                try {
                    mqttClient?.apply {
                        try {
                            // Gives a graceful disconnect 500 ms. close() runs regardless, and any
                            // error is swallowed so the state below is always reset.
                            if (isConnected) disconnect().waitForCompletion(500)
                        } finally {
                            close()
                        }
                    }
                } catch (_: Exception) {}
                // With the field null, isConnected is false and both publish methods return early
                // until the next connect.
                mqttClient = null
                _isConnected.value = false
                logManager?.network("MQTT Disconnected")
            }
        }
    }

    /**
     * Publish telemetry data as a single JSON object to topic: car/{vehicleId}/obd/live
     * Implements ID-based throttling to reduce noise
     */
    fun publishTelemetry(data: Map<String, Any>) {
        if (!isConnected) return
        scope.launch {
            val vehicleId = settings.getMqttVehicleId().first()
            if (vehicleId.isEmpty()) return@launch

            // One timestamp is shared by every id in this call.
            val now = System.currentTimeMillis()
            
            // ID-based throttling
            val filteredData = data.filter { (id, value) ->
                val lastTime = lastPublishTimes[id] ?: 0L
                val interval = now - lastTime
                
                val valueChanged = value != lastPublishedValues[id]
                // Rules: rpm and speed are sent on change at most every 100 ms, and resent
                // unchanged every 500 ms. Other ids are sent only on change, at most every 1000
                // ms. A new id always passes, because its last time is 0 and it has no stored
                // value. Example for speed: 50 at t=0 is sent, 50 at t=300 is dropped, 50 at t=600
                // is sent, and 52 at t=650 is dropped because only 50 ms have passed.
                val isFastMetric = id == "rpm" || id == "speed"
                
                if ((valueChanged && isFastMetric && interval >= 100) ||
                    (valueChanged && !isFastMetric && interval >= 1000) ||
                    (!valueChanged && isFastMetric && interval >= 500)) {
                    
                    // Throttle state is updated inside the filter, before the publish below runs.
                    lastPublishedValues[id] = value
                    lastPublishTimes[id] = now
                    true
                } else {
                    false
                }
            }

            // An empty result means nothing passed the throttle, so no empty object is published.
            if (filteredData.isEmpty()) return@launch

            try {
                // One JSON object holding only the ids that passed the filter, published with QoS
                // 0 and not retained.
                val json = JSONObject(filteredData).toString()

                val topic = "car/$vehicleId/obd/live"

                // QoS 0, not retained
                mqttClient?.publish(topic, json.toByteArray(), 0, false)
            } catch (e: Exception) {
                logManager?.network("MQTT Publish failed", "ERROR", mapOf("error" to (e.message ?: "unknown")))
                // MqttException REASON_CODE_CLIENT_NOT_CONNECTED = 32104
                if (e is MqttException && e.reasonCode == 32104.toInt()) {
                    // mqttClient is left in place, so automatic reconnect can set the flag true
                    // again through connectComplete.
                    _isConnected.value = false
                }
            }
        }
    }
}
