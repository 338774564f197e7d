/*
 * Keeps live telemetry state on top of the OBD repository. Each incoming parameter is written
 * through. When RPM, speed, throttle or manifold pressure changes, gear, boost, the effective
 * driving mode and the shift flag are recomputed from the latest stored values. Settings flows
 * feed the active vehicle profile and the driver-chosen mode, and the derived calculations read
 * both. One data source is active at a time, and its status is forwarded into connectionStatus;
 * DTC scan and clear run in the background against the source that was active when they were
 * called.
 */
package ch.renridex.drivehub.obd.model

import android.content.Context
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.util.AdvancedDrivingModeDetector
import ch.renridex.drivehub.obd.util.ObdLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Telemetry Repository
 * Combines raw OBD data with vehicle profiles and driving logic.
 */
class TelemetryRepository(
    private val context: Context,
    private val obdRepository: ObdRepository,
    private val settings: SettingsRepository
) {
    /**
     * Default-dispatcher scope for all collectors and jobs here; with SupervisorJob, one failing
     * coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _activeProfile = MutableStateFlow(VehicleProfile.genericDefault)
    val activeProfile: StateFlow<VehicleProfile> = _activeProfile.asStateFlow()

    private val _isShiftActive = MutableStateFlow(false)
    val isShiftActive: StateFlow<Boolean> = _isShiftActive.asStateFlow()

    private val _selectedDrivingMode = MutableStateFlow(DrivingMode.AUTO)
    val selectedDrivingMode: StateFlow<DrivingMode> = _selectedDrivingMode.asStateFlow()

    /**
     * Shift logic reads this mode. It starts as NORMAL while the selected mode starts as AUTO,
     * until detection or a manual choice replaces it.
     */
    private val _effectiveDrivingMode = MutableStateFlow(DrivingMode.NORMAL)
    val effectiveDrivingMode: StateFlow<DrivingMode> = _effectiveDrivingMode.asStateFlow()

    private val modeDetector = AdvancedDrivingModeDetector()

    var activeSource: TelemetryDataSource? = null
        private set

    private var statusJob: Job? = null

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    init {
        // Observe settings for profile changes and driving mode
        scope.launch {
            // Falls back to genericDefault when the stored id matches no profile in the list.
            settings.activeProfileId.combine(settings.allProfiles) { id, all ->
                all.find { it.id == id } ?: VehicleProfile.genericDefault
            }.collect {
                _activeProfile.value = it
                ObdLog.d("Active Profile updated: ${it.name}")
            }
        }

        scope.launch {
            settings.selectedDrivingMode.collect { modeName ->
                val mode = try {
                    // Unknown or malformed mode names throw here and fall back to AUTO.
                    DrivingMode.valueOf(modeName)
                } catch (e: Exception) {
                    DrivingMode.AUTO
                }
                _selectedDrivingMode.value = mode
                // When AUTO is chosen, the effective mode keeps its last value until the next
                // telemetry update runs detection.
                if (mode != DrivingMode.AUTO) {
                    _effectiveDrivingMode.value = mode
                }
            }
        }
    }

    /**
     * Updates a parameter and recalculates the values derived from it.
     */
    fun updateTelemetry(parameter: OBDParameter, value: Float) {
        obdRepository.updateObdParameter(parameter, value)

        // Calculate derived values if base inputs changed
        if (parameter == OBDParameter.ENGINE_RPM || parameter == OBDParameter.SPEED || parameter == OBDParameter.THROTTLE_POS || parameter == OBDParameter.MAP) {
            val obdData = obdRepository.obdData.value
            val rpm = obdData.parameters[OBDParameter.ENGINE_RPM.pid]?.value ?: 0f
            val speed = obdData.parameters[OBDParameter.SPEED.pid]?.value ?: 0f
            val throttle = obdData.parameters[OBDParameter.THROTTLE_POS.pid]?.value ?: 0f
            // A missing MAP reading defaults to 101.3, which makes the boost below exactly 0.
            val map = obdData.parameters[OBDParameter.MAP.pid]?.value ?: 101.3f

            val gear = calculateGear(rpm, speed)
            obdRepository.updateObdParameter(OBDParameter.GEAR, gear.toFloat())

            // Update Boost
            val boost = (map - 101.3f) / 100f
            obdRepository.updateObdParameter(OBDParameter.BOOST, boost)

            // Auto-detect driving mode if selected
            if (_selectedDrivingMode.value == DrivingMode.AUTO) {
                val detected = modeDetector.detectMode(
                    profile = _activeProfile.value,
                    currentRPM = rpm.toInt(),
                    throttlePosition = throttle,
                    currentSpeed = speed,
                    currentGear = gear
                )
                _effectiveDrivingMode.value = detected
                // A mode the driver chose meanwhile wins over this detection.
                if (_selectedDrivingMode.value != DrivingMode.AUTO) _effectiveDrivingMode.value = _selectedDrivingMode.value
            }

            // Check Shift Indicator
            checkShiftIndicator(rpm, gear)
        }
    }

    /**
     * Predicts gear based on current RPM and speed using dynamic profile ratios.
     */
    private fun calculateGear(rpm: Float, speed: Float): Int {
        // A result of 0 means no gear, which also switches the shift indicator off.
        if (speed < 5.0f || rpm < 500) return 0 // Neutral/Stop

        val profile = _activeProfile.value
        val wheelCircum = profile.performance.tireCircumference
        val finalDrive = profile.transmission.finalDriveRatio
        val gearRatios = profile.transmission.gearRatios

        if (gearRatios.isEmpty()) return 0

        // Gear Ratio = (RPM * WheelCircum * 60) / (Speed * FinalDrive * 1000)
        // Speed in km/h, RPM in rev/min. Circum in m.

        val currentRatio = (rpm * wheelCircum * 60f) / (speed * finalDrive * 1000f)

        // Find gear with closest ratio
        return gearRatios.minByOrNull { abs(currentRatio - it.value) }?.let { 
            // For example, 3000 rpm, a 2.0 m tire circumference, 60 km/h and a final drive of 4.0
            // give 360000 / 240000 = 1.5. The gear whose ratio is nearest to that wins, but only
            // if it differs by less than 0.5; otherwise the result is 0.
            if (abs(currentRatio - it.value) < 0.5f) it.key else 0 
        } ?: 0
    }

    /**
     * Sets the shift flag from the profile's shift point for this gear and the effective mode.
     */
    private fun checkShiftIndicator(rpm: Float, gear: Int) {
        if (gear <= 0) {
            _isShiftActive.value = false
            return
        }

        val profile = _activeProfile.value
        val mode = _effectiveDrivingMode.value

        // Get dynamic shift point for current gear and mode
        val shiftPoints = profile.detection.shiftPoints[gear]
        // The fallback order is the current mode's point, then the NORMAL point, then 90% of
        // maxRpm; for example, maxRpm 7000 gives 6300.
        val targetRpm = shiftPoints?.get(mode) 
            ?: shiftPoints?.get(DrivingMode.NORMAL) 
            ?: (profile.performance.maxRpm * 0.9f).toInt()

        // The targetRpm > 0 check keeps a zero shift point from lighting the indicator at every
        // RPM.
        _isShiftActive.value = rpm >= targetRpm && targetRpm > 0
    }

    /**
     * This only persists the choice. The init collector then updates the mode flows
     * asynchronously.
     */
    fun setDrivingMode(mode: DrivingMode) {
        scope.launch {
            settings.setSelectedDrivingMode(mode.name)
        }
    }

    fun updateStatus(status: ConnectionStatus) {
        _connectionStatus.value = status
        ObdLog.d("Connection Status: $status")
    }

    suspend fun setDataSource(source: TelemetryDataSource) {
        // Status collection is cancelled and activeSource is nulled before the old source stops. A
        // scan started during the switch then sees no source rather than the stopping one.
        statusJob?.cancel()
        val old = activeSource
        activeSource = null
        old?.stop()

        updateStatus(ConnectionStatus.DISCONNECTED)

        activeSource = source
        source.start()
        statusJob = scope.launch {
            source.status.collect { status ->
                updateStatus(status)
            }
        }
    }

    // Diagnostics
    fun scanDtcs() {
        // The source is captured at call time. With no source, an empty list replaces the stored
        // DTCs.
        val source = activeSource
        scope.launch {
            obdRepository.setScanningDtcs(true)
            try {
                val scannedDtcs = source?.readDtcs() ?: emptyList()
                obdRepository.updateDtcs(scannedDtcs)
            } finally {
                obdRepository.setScanningDtcs(false)
            }
        }
    }

    fun clearDtcs() {
        val source = activeSource
        scope.launch {
            // With no source nothing happens, and the stored DTCs are cleared only when the source
            // reports success.
            val success = source?.clearDtcs() ?: return@launch
            if (success) {
                obdRepository.updateDtcs(emptyList())
            }
        }
    }
}
