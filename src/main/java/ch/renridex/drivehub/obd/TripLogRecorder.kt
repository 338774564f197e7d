/*
 * Turns a stream of OBD readings into trip logs. A trip starts once engine RPM stays above an idle
 * threshold for long enough. While it runs, it adds up distance, speed and fuel figures and keeps
 * one entry per reading. It ends when RPM stays at zero, when readings go stale, or when stop() is
 * called. start() launches one job that feeds each reading to onObdUpdate, plus a child watchdog
 * loop. All trip state lives in plain mutable fields shared by these coroutines and by the one
 * stop() launches. Entries are saved in batches of 100, and the rest are saved with a TripLog
 * summary when the trip finishes.
 */
package ch.renridex.drivehub.obd

import ch.renridex.drivehub.data.repository.TripLogRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.TripLog
import ch.renridex.drivehub.domain.TripLogEntry
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.obd.model.ObdData
import ch.renridex.drivehub.obd.util.ObdLog
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripLogRecorder(
    private val obdRepository: ObdRepository,
    private val tripLogRepository: TripLogRepository,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope
) {
    /**
     * Non-null from start() until stop(), so a second start() call does nothing.
     */
    private var recordingJob: Job? = null
    private var currentTripId: String? = null
    private var tripStartTime = 0L
    private var tripDistanceKm = 0f
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private var tripMaxSpeed = 0f
    private var tripSpeedSum = 0f
    private var tripSpeedCount = 0
    private var tripStartFuel: Float? = null
    private var tripLastFuel: Float? = null
    private var tripDrivingMode = "AUTO"
    private var lastUpdateTime = 0L
    private val entries = mutableListOf<TripLogEntry>()
    /**
     * Zero means no run is being timed; otherwise this holds the time the current high-RPM or
     * zero-RPM run began.
     */
    private var rpmHighSince = 0L
    private var rpmLowSince = 0L

    private val IDLE_RPM_THRESHOLD = 1200f
    private val START_DEBOUNCE_MS = 3000L
    private val STOP_DEBOUNCE_MS = 5000L
    private val STALE_TIMEOUT_MS = 10000L

    fun start() {
        if (recordingJob != null) return
        ObdLog.d("TripLogRecorder: starting")
        recordingJob = scope.launch {
            launch {
                while (true) {
                    // The watchdog wakes every 10 s and needs strictly more than 10 s since the
                    // last accepted reading, so a trip can go about 20 s without data before it
                    // ends here.
                    delay(STALE_TIMEOUT_MS)
                    if (_isRecording.value && System.currentTimeMillis() - lastUpdateTime > STALE_TIMEOUT_MS) {
                        ObdLog.d("TripLogRecorder: no data, finishing trip")
                        finishActiveTrip()
                    }
                }
            }
            obdRepository.obdData.collect { data ->
                onObdUpdate(data)
            }
        }
    }

    fun stop() {
        recordingJob?.cancel()
        recordingJob = null
        // stop() is not suspending, so the finish runs in a new coroutine and _isRecording turns
        // false before the trip log is saved.
        scope.launch { finishActiveTrip() }
        _isRecording.value = false
        ObdLog.d("TripLogRecorder: stopped")
    }

    internal suspend fun onObdUpdate(data: ObdData) {
        val now = System.currentTimeMillis()
        // A missing RPM or speed counts as 0, so readings that lack RPM count towards the
        // engine-off debounce.
        val rpm = data.parameters[OBDParameter.ENGINE_RPM.pid]?.value ?: 0f
        val speed = data.parameters[OBDParameter.SPEED.pid]?.value ?: 0f
        val fuel = data.parameters[OBDParameter.FUEL_LEVEL.pid]?.value

        if (!_isRecording.value) {
            // Not currently recording a trip
            if (rpm > IDLE_RPM_THRESHOLD) {
                // Example: readings above 1200 rpm at 0, 1, 2 and 3 s start the trip on the 3 s
                // reading; any reading at or below 1200 restarts the wait.
                if (rpmHighSince == 0L) rpmHighSince = now
                if (now - rpmHighSince >= START_DEBOUNCE_MS) {
                    startTrip(now, "AUTO", fuel)
                }
            } else {
                rpmHighSince = 0L
            }
            return
        }

        // Check for RPM at zero for STOP_DEBOUNCE_MS (engine off)
        if (rpm <= 0f) {
            if (rpmLowSince == 0L) rpmLowSince = now
            // The engine counts as off only after readings at or below zero RPM span 5 s without a
            // nonzero reading between them.
            if (now - rpmLowSince >= STOP_DEBOUNCE_MS) {
                finishActiveTrip()
                return
            }
        } else {
            rpmLowSince = 0L
        }

        // Check for data stale > 10s
        if (now - lastUpdateTime > STALE_TIMEOUT_MS) {
            ObdLog.d("TripLogRecorder: stale data, finishing trip")
            finishActiveTrip()
            return
        }

        // Record live data; distance uses speed (km/h) over the time since the previous update
        tripDistanceKm += speed * (now - lastUpdateTime) / 3_600_000f
        lastUpdateTime = now
        if (speed > tripMaxSpeed) tripMaxSpeed = speed
        tripSpeedSum += speed
        // The average is taken per reading, not weighted by time.
        tripSpeedCount++
        if (tripStartFuel == null && fuel != null) tripStartFuel = fuel
        if (fuel != null) tripLastFuel = fuel

        entries.add(
            TripLogEntry(
                id = UUID.randomUUID().toString(),
                tripId = currentTripId!!,
                timestamp = now,
                speed = speed,
                rpm = rpm,
                fuelLevel = fuel,
                gear = data.parameters[OBDParameter.GEAR.pid]?.value?.toInt(),
                throttle = data.parameters[OBDParameter.THROTTLE_POS.pid]?.value,
                load = data.parameters[OBDParameter.ENGINE_LOAD.pid]?.value,
                boost = data.parameters[OBDParameter.BOOST.pid]?.value,
                oilTemp = data.parameters[OBDParameter.OIL_TEMP.pid]?.value,
                coolantTemp = data.parameters[OBDParameter.COOLANT_TEMP.pid]?.value,
                voltage = data.parameters[OBDParameter.VOLTAGE.pid]?.value
            )
        )

        // Flush entries every 100 rows
        if (entries.size >= 100) {
            // The same list is saved and then cleared once the call returns.
            tripLogRepository.saveEntries(entries)
            entries.clear()
        }
    }

    private suspend fun startTrip(now: Long, drivingMode: String, fuelLevel: Float?) {
        ObdLog.d("TripLogRecorder: starting trip")
        currentTripId = UUID.randomUUID().toString()
        tripStartTime = now
        tripDistanceKm = 0f
        tripMaxSpeed = 0f
        tripSpeedSum = 0f
        tripSpeedCount = 0
        // This may be null; onObdUpdate takes the first non-null fuel value later.
        tripStartFuel = fuelLevel
        tripLastFuel = fuelLevel
        tripDrivingMode = drivingMode
        entries.clear()
        // The first distance interval is measured from the trip start.
        lastUpdateTime = now
        _isRecording.value = true
    }

    private suspend fun finishActiveTrip() {
        // Returns at once when no trip is active, so the watchdog, stop() and onObdUpdate can all
        // call this and a trip is saved only once.
        val tripId = currentTripId ?: return
        ObdLog.d("TripLogRecorder: finishing trip $tripId")

        // Flush remaining entries
        if (entries.isNotEmpty()) {
            tripLogRepository.saveEntries(entries)
            entries.clear()
        }

        val avgSpeed = if (tripSpeedCount > 0) tripSpeedSum / tripSpeedCount else 0f
        // Example: 40 L at the start and 37.5 L last gives 2.5 L; a refuel that leaves the last
        // value above the start gives 0.
        val fuelUsed = if (tripStartFuel != null && tripLastFuel != null) {
            (tripStartFuel!! - tripLastFuel!!).coerceAtLeast(0f)
        } else 0f

        val tripLog = TripLog(
            id = tripId,
            startTime = tripStartTime,
            endTime = System.currentTimeMillis(),
            startFuelL = tripStartFuel,
            endFuelL = tripLastFuel,
            avgSpeedKmh = avgSpeed,
            maxSpeedKmh = tripMaxSpeed,
            distanceKm = tripDistanceKm,
            fuelUsedL = fuelUsed,
            drivingMode = tripDrivingMode
        )

        tripLogRepository.saveTripLog(tripLog)
        currentTripId = null
        _isRecording.value = false
        // Resets the engine-off timer so the next trip does not inherit an old zero-RPM run.
        rpmLowSince = 0L
    }
}
