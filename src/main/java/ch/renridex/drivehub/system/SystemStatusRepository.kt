package ch.renridex.drivehub.system

import ch.renridex.drivehub.obd.model.ConnectionStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * Central repository for the unified system status.
 * Aggregates Android health, OBD status, MQTT status, and running apps.
 */
class SystemStatusRepository(
    private val systemStatusManager: SystemStatusManager
) {
    /**
     * This is the manager's own StateFlow, so both classes expose the same stream.
     */
    val systemStatus: StateFlow<SystemStatus> = systemStatusManager.status

    /**
     * Stream of TripLog recording state.
     */
    val tripLogRecording: Flow<Boolean> = systemStatusManager.status.map { it.tripLogRecording }

    /**
     * Updates the OBD connection status.
     */
    fun setObdStatus(status: ConnectionStatus) {
        // Change logging happens in the manager, not here.
        systemStatusManager.setObdStatus(status)
    }

    /**
     * Updates the MQTT connection status.
     */
    fun setMqttStatus(connected: Boolean) {
        systemStatusManager.setMqttStatus(connected)
    }

    fun setSystemStarted(started: Boolean) {
        systemStatusManager.setSystemStarted(started)
    }

    /**
     * Updates the list of running apps.
     */
    fun setRunningApps(apps: List<RunningAppInfo>) {
        systemStatusManager.setRunningApps(apps)
    }

    /**
     * Updates the TripLog recording state.
     */
    fun setTripLogRecording(recording: Boolean) {
        systemStatusManager.setTripLogRecording(recording)
    }
}
