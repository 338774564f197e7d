package ch.renridex.drivehub.system

import android.content.Context
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Loki log sink that uploads log entries to a Grafana Loki server.
 *
 * Logs are batched and uploaded immediately when enough entries accumulate
 * or after a timeout. On failure, entries are kept in queue and retried later.
 */
class LokiLogSink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // Prefer IPv4 addresses for the log host, with a fixed fallback address
                return if (hostname == "loki.logs.example") {
                    try {
                        Dns.SYSTEM.lookup(hostname).let { addresses ->
                            val ipv4 = addresses.filter { it.address.size == 4 }
                            // Only 4-byte addresses are IPv4. If none resolve, all addresses are
                            // returned unchanged.
                            if (ipv4.isNotEmpty()) ipv4 else addresses
                        }
                    } catch (e: Exception) {
                        // Any lookup failure, including an unknown host, yields this single
                        // address instead of an exception.
                        listOf(InetAddress.getByName("203.0.113.10"))
                    }
                } else {
                    Dns.SYSTEM.lookup(hostname)
                }
            }
        })
        .retryOnConnectionFailure(true)
        .build()
) : LogSink {

    @Serializable
    private data class LokiPushRequest(
        val streams: List<LokiStream>
    )

    @Serializable
    private data class LokiStream(
        val stream: Map<String, String>,
        val values: List<List<String>>
    )

    private val endpoint = "https://loki.logs.example/loki/api/v1/push"
    private val apiKey = "" // TODO: Add API key if needed
    private val jsonMediaType = "application/json".toMediaType()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val deviceType = DeviceTypeProvider.getDeviceType(context)

    // Thread-safe queue for log entries
    private val queue = mutableListOf<LogEntry>()
    private val queueMutex = Mutex()
    private val flushMutex = Mutex()
    private val maxQueueSize = 2000

    private var totalSent = 0L

    // Adaptive backoff for network errors
    private var currentRetryDelay = 10000L // Start with 10 seconds
    private val minFlushInterval = 10000L // 10 seconds
    private val maxRetryDelay = 60000L // Max 60 seconds

    init {
        // Start background flusher with adaptive delay
        scope.launch(Dispatchers.Default) {
            while (isActive) {
                // The delay is re-read on every iteration, so a backoff set by flush applies from
                // the next cycle. Network failures grow it 10000, 15000, 22500, 33750, 50625, then
                // cap at 60000.
                delay(currentRetryDelay)
                flush()
            }
        }
    }

    fun getSentCount(): Long = totalSent

    fun getQueueSize(): Int = queue.size

    fun resetStats() {
        totalSent = 0L
    }

    override fun log(entry: LogEntry) {
        scope.launch(Dispatchers.Default) {
            queueMutex.withLock {
                // When the queue holds 2000 entries, new entries are discarded and the older ones
                // are kept.
                if (queue.size < maxQueueSize) {
                    queue.add(entry)
                }

                // Trigger immediate flush if we have 50+ pending entries
                if (queue.size >= 50) {
                    // This is launched rather than called because flush takes queueMutex, which is
                    // already held here, and the mutex is not reentrant.
                    scope.launch { flush() }
                }
            }
        }
    }

    /**
     * Flush queued entries to Loki server.
     * On success, removes sent entries from queue immediately.
     * On failure, entries remain and will be retried on next flush.
     */
    private suspend fun flush() {
        // A running flush makes other triggers return at once instead of queueing behind it, so
        // bursts from log() collapse into the upload already in progress.
        if (flushMutex.isLocked) return

        flushMutex.withLock {
            val entriesToSend = queueMutex.withLock {
                if (queue.isEmpty()) return@withLock emptyList<LogEntry>()
                // Take up to 100 entries
                queue.take(100)
            }

            // This return leaves flush entirely and releases flushMutex without touching the
            // backoff.
            if (entriesToSend.isEmpty()) return

            try {
                withContext(Dispatchers.IO) {
                    uploadToLoki(entriesToSend)
                }

                // Success! Remove sent entries from queue immediately
                queueMutex.withLock {
                    // Dropping the first N entries is correct because log() only appends at the
                    // tail, and only flush removes entries while it holds flushMutex.
                    repeat(entriesToSend.size) {
                        if (queue.isNotEmpty()) {
                            queue.removeAt(0)
                        }
                    }
                    totalSent += entriesToSend.size
                }

                // Reset backoff on successful upload
                currentRetryDelay = minFlushInterval
            } catch (e: Exception) {
                // Upload failed - entries remain in queue for next flush
                // Use quiet logging for network errors
                if (e is java.net.UnknownHostException || e is java.net.ConnectException) {
                    // Network issue - increase backoff
                    currentRetryDelay = (currentRetryDelay * 1.5).toLong().coerceAtMost(maxRetryDelay)
                    android.util.Log.w(
                        "LokiLogSink",
                        "Network unreachable, backing off to ${currentRetryDelay}ms: ${e.message}"
                    )
                } else {
                    // Other error - log but keep queue
                    android.util.Log.e("LokiLogSink", "Failed to upload logs to Loki: ${e.message}")
                }
            }
        }
    }

    /**
     * Upload log entries to Loki.
     * Throws exception on failure with detailed error message.
     */
    private fun uploadToLoki(entries: List<LogEntry>) {
        // The module is a stream label, so each module needs its own stream.
        val grouped = entries.groupBy { entry ->
            entry.module
        }

        val streams = grouped.map { (module, entriesForModule) ->
            val httpLabels = mapOf(
                "app" to "drivehub",
                "version" to "master",
                "module" to module,
                "device" to deviceType
            )

            // entry.timestamp is treated as milliseconds and sent as a nanosecond string, so 1000
            // becomes "1000000000". Each value is a [timestamp, line] pair.
            val values = entriesForModule.map { entry ->
                val timestampNs = (entry.timestamp * 1_000_000).toString()
                // Build JSON object for structured metadata
                val metadataMap = mutableMapOf<String, JsonElement>(
                    "ts" to JsonPrimitive(timestampNs),
                    "level" to JsonPrimitive(entry.level),
                    "msg" to JsonPrimitive(entry.message)
                )

                // Add extras to metadata
                entry.extras?.forEach { (k, v) ->
                    metadataMap[k] = JsonPrimitive(v)
                }

                // The line is a JSON object. An extras key named ts, level or msg overwrites that
                // field.
                val metadataJson = json.encodeToString(
                    JsonObject.serializer(), JsonObject(metadataMap)
                )

                listOf(timestampNs, metadataJson)
            }

            LokiStream(
                stream = httpLabels,
                values = values
            )
        }

        val payload = LokiPushRequest(streams = streams)

        val jsonPayload = json.encodeToString(LokiPushRequest.serializer(), payload)

        val requestBodyBytes = jsonPayload.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(endpoint)
            .addHeader("X-API-Key", apiKey)
            .post(requestBodyBytes)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "no error body"
                // A non-2xx response lands in the non-network catch branch, so the batch stays
                // queued but the backoff is not raised.
                throw Exception("HTTP ${response.code}: $errorBody")
            }
        }
    }
}
