package ch.renridex.drivehub.data.sync

import android.content.Context

import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.repository.TvRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.mqtt.MqttManager
import ch.renridex.drivehub.system.LogManager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlinx.serialization.json.Json

class SyncManager(
    private val context: Context,
    private val mqttManager: MqttManager,
    private val launcherRepository: LauncherRepository,
    private val radioRepository: RadioRepository,
    private val tvRepository: TvRepository,
    private val colorProfileRepository: ColorProfileRepository,
    private val settingsRepository: SettingsRepository,
    private val logManager: LogManager? = null
) {
    private companion object {
        const val TAG = "SyncManager"
        /** Maximum age for accepting incoming sync messages (5 minutes). */
        const val STALE_MESSAGE_THRESHOLD_MS = 5 * 60 * 1000L
        /** Deduplication window (30 seconds). Duplicate timestamps within this window are skipped. */
        const val DEDUP_WINDOW_MS = 30_000L
        /** Maximum allowed size for sync payloads (256 KB). */
        const val MAX_PAYLOAD_LENGTH = 256 * 1024
        /** Maximum layout name length. */
        const val MAX_LAYOUT_NAME_LENGTH = 100
        /** Maximum allowed future timestamp skew (5 minutes). */
        const val MAX_FUTURE_TIMESTAMP_MS = 5 * 60 * 1000L
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Dedup tracking: topic+timestamp -> last seen millis. Old entries are evicted once the map exceeds 1000 entries. */
    private val syncMutex = Mutex()
    private val lastProcessedMessages = ConcurrentHashMap<String, Long>()

    init {
        // Subscribe to vehicle sync topics when connected
        scope.launch {
            mqttManager.isConnectedFlow.collect { connected ->
                if (connected) {
                    val vehicleId = settingsRepository.getMqttVehicleId().first()
                    if (vehicleId.isNotEmpty()) {
                        mqttManager.subscribe("car/$vehicleId/sync/+")
                    }
                }
            }
        }
    }

    fun startSync() {
        scope.launch {
            mqttManager.incomingMessages.collect { message ->
                if (message != null) {
                    handleIncomingSync(message.first, message.second)
                }
            }
        }
    }

    /**
     * Handles incoming sync messages from MQTT.
     *
     * Validation pipeline:
     * 1. Topic format: at least 4 segments with "sync" as the third (car/{vehicleId}/sync/{type})
     * 2. VehicleId match: if an own vehicleId is set, the topic must contain it
     * 3. Size limit: payload must not exceed MAX_PAYLOAD_LENGTH
     * 4. Timestamp (ts): if present, must not be older than 5 min or more than 5 min in the future
     * 5. Timestamp consumed: removed before import
     * 6. Deduplication: same topic+ts within 30s is skipped
     * 7. Payload structure: must parse as JSON with required fields
     * 8. Import: only after ALL checks pass
     *
     * Supported types: "settings", "layout", "radio_stations", "tv_stations", "color_profiles"
     */
    internal suspend fun handleIncomingSync(topic: String, payload: String) {
        val parts = topic.split("/")
        // Expected: car/{vehicleId}/sync/{type}
        if (parts.size < 4 || parts[2] != "sync") return

        // 1. VehicleId: ignore messages from other vehicles (multi-vehicle MQTT)
        val ownVehicleId = settingsRepository.getMqttVehicleId().first()
        if (ownVehicleId.isNotEmpty() && parts[1] != ownVehicleId) {
            android.util.Log.w(TAG, "Incoming sync ignored: vehicleId mismatch (topic=$topic, expected=$ownVehicleId)")
            return
        }

        val syncType = parts[3]
        if (payload.isBlank()) return

        // 2. Size limit: reject extremely large payloads
        if (payload.length > MAX_PAYLOAD_LENGTH) {
            android.util.Log.w(TAG, "Incoming sync ignored: payload too large (${payload.length} chars)")
            return
        }

        // 3. Timestamp validation — extract and validate the sender's timestamp,
        // then remove it so downstream models receive clean JSON.
        val senderTimestamp = try {
            val json = org.json.JSONObject(payload)
            val ts = json.optLong("ts")
            json.remove("ts")
            ts
        } catch (e: Exception) {
            // Non-JSON payloads have no timestamp; the timestamp checks are skipped
            -1L
        }
        val now = System.currentTimeMillis()
        if (senderTimestamp > 0) {
            // Stale message check: reject messages older than 5 minutes
            val messageAge = now - senderTimestamp
            if (messageAge > STALE_MESSAGE_THRESHOLD_MS) {
                android.util.Log.w(TAG, "Incoming sync ignored: stale message (type=$syncType, age=${messageAge}ms)")
                return
            }
            // Future timestamp guard: reject if timestamp is too far ahead
            if (senderTimestamp - now > MAX_FUTURE_TIMESTAMP_MS) {
                android.util.Log.w(TAG, "Incoming sync ignored: future timestamp (type=$syncType)")
                return
            }
        }

        // 4. Deduplication: same topic + timestamp = exact duplicate delivery
        val dedupKey = if (senderTimestamp > 0) "$topic|$senderTimestamp" else "$topic|nots|${payload.hashCode()}"
        syncMutex.withLock {
            val lastSeen = lastProcessedMessages[dedupKey]
            if (lastSeen != null && (now - lastSeen) < DEDUP_WINDOW_MS) {
                return
            }
            lastProcessedMessages[dedupKey] = now
        }
        // Evict old dedup entries
        if (lastProcessedMessages.size > 1000) {
            val cutoff = now - DEDUP_WINDOW_MS
            lastProcessedMessages.entries.removeAll { it.value < cutoff }
        }

        // All safety checks passed — process the sync
        logManager?.network("Incoming sync", data = mapOf("type" to syncType))

        val cleanPayload = try {
            org.json.JSONObject(payload).apply { remove("ts") }.toString()
        } catch (e: Exception) {
            payload // Fallback for payloads that are not JSON objects
        }

        try {
            // 5. Payload structure validation: ensure the JSON has expected fields
            if (!validatePayloadStructure(syncType, cleanPayload)) {
                android.util.Log.w(TAG, "Incoming sync ignored: structural validation failed (type=$syncType)")
                return
            }

            when (syncType) {
                "settings" -> {
                    settingsRepository.importSettings(cleanPayload)
                }
                "layout" -> {
                    handleLayoutSync(cleanPayload)
                }
                "radio_stations" -> {
                    val currentCountryCode = settingsRepository.getRadioCountry().first()
                    radioRepository.importStations(currentCountryCode, cleanPayload)
                }
                "tv_stations" -> {
                    tvRepository.importStations(cleanPayload)
                }
                "color_profiles" -> {
                    colorProfileRepository.importProfiles(cleanPayload)
                }
                else -> {
                    android.util.Log.w(TAG, "Incoming sync ignored: unknown type $syncType")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error processing sync type=$syncType", e)
            logManager?.network("Error processing sync", "ERROR", mapOf("type" to syncType, "error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Validates that the payload has the expected structure for its sync type.
     * Returns false if required fields are missing — prevents importing garbage data.
     */
    private fun validatePayloadStructure(syncType: String, payload: String): Boolean {
        return try {
            val json = org.json.JSONObject(payload)
            when (syncType) {
                "layout" -> {
                    val name = json.optString("layoutName", "")
                    name.isNotBlank()
                        && name.length <= MAX_LAYOUT_NAME_LENGTH
                        && json.optJSONArray("elements") != null
                }
                "radio_stations" -> json.optJSONArray("stations") != null
                "tv_stations" -> json.optJSONArray("stations") != null
                "color_profiles" -> json.optJSONArray("profiles") != null
                "settings" -> json.has("version") && json.getInt("version") > 0
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Smart layout sync: uses revision-based conflict resolution.
     * - New layout → import
     * - Same syncId, newer revision → update
     * - Same syncId, older revision → ignore
     */
    private suspend fun handleLayoutSync(payload: String) {
        val layout: ch.renridex.drivehub.domain.LayoutExport
        try {
            layout = ch.renridex.drivehub.data.serialization.LauncherJson.json.decodeFromString<ch.renridex.drivehub.domain.LayoutExport>(payload)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Layout sync: failed to parse payload", e)
            return
        }

        val syncId = layout.syncId
        val revision = layout.revision ?: 0

        if (syncId == null) {
            // Legacy layout without syncId — import as new
            android.util.Log.d(TAG, "Layout sync (legacy): importing without syncId")
            launcherRepository.importLayout(payload)
            return
        }

        val existing = launcherRepository.getLayoutBySyncIdSync(syncId)
        if (existing == null) {
            android.util.Log.d(TAG, "Layout sync: new layout $syncId (rev $revision)")
            launcherRepository.syncLayout(layout, makeActive = true)
            return
        }

        if (revision > existing.revision) {
            android.util.Log.d(TAG, "Layout sync: update $syncId (${revision} > ${existing.revision})")
            launcherRepository.syncLayout(layout, makeActive = true)
        } else if (revision == existing.revision) {
            android.util.Log.d(TAG, "Layout sync: already at rev $revision for $syncId")
        } else {
            android.util.Log.d(TAG, "Layout sync: incoming older (${revision} < ${existing.revision}) for $syncId, ignoring")
        }
    }

    suspend fun pushLayout(layoutId: Long) {
        val payload = launcherRepository.getExportData(layoutId)
        mqttManager.publishSync("layout", payload)
    }

    suspend fun pushRadioStations() {
        val countryCode = settingsRepository.getRadioCountry().first()
        val payload = radioRepository.getExportData(countryCode)
        mqttManager.publishSync("radio_stations", payload)
    }

    suspend fun pushTvStations() {
        val payload = tvRepository.getExportData()
        mqttManager.publishSync("tv_stations", payload)
    }

    suspend fun pushColorProfiles() {
        val payload = colorProfileRepository.getExportData()
        mqttManager.publishSync("color_profiles", payload)
    }

    suspend fun pushSettings() {
        val payload = settingsRepository.getExportData()
        mqttManager.publishSync("settings", payload)
    }

    fun pushAllSyncableData() {
        scope.launch {
            val activeLayout = launcherRepository.observeActiveLayout().first()
            if (activeLayout != null) {
                pushLayout(activeLayout.id)
            }
            pushRadioStations()
            pushTvStations()
            pushColorProfiles()
            pushSettings()
        }
    }
}
