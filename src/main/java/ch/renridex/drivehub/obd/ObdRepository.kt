/*
 * Keeps live OBD state as read-only StateFlows: parameter readings keyed by PID, a peak-reset
 * counter, diagnostic trouble codes, a scan-in-progress flag and refresh-request timestamps.
 * Writers push changes through the methods here, and collectors of the public flows see each new
 * value. Readings start with two PIDs at zero, so readers find them before any data arrives.
 */
package ch.renridex.drivehub.obd

import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.obd.model.ObdData
import ch.renridex.drivehub.obd.model.ObdParameterValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ObdRepository {

    private val _obdData = MutableStateFlow(
        ObdData(
            mapOf(
                "010C" to ObdParameterValue(0f, "RPM"),
                "010D" to ObdParameterValue(0f, "km/h")
            )
        )
    )
    val obdData: StateFlow<ObdData> = _obdData.asStateFlow()

    private val _peakResetCounter = MutableStateFlow(0)
    val peakResetCounter: StateFlow<Int> = _peakResetCounter.asStateFlow()

    private val _dtcCodes = MutableStateFlow<List<String>>(emptyList())
    val dtcCodes: StateFlow<List<String>> = _dtcCodes.asStateFlow()

    private val _isScanningDtcs = MutableStateFlow(false)
    val isScanningDtcs: StateFlow<Boolean> = _isScanningDtcs.asStateFlow()

    /**
     * Epoch-millis timestamp of the last request for an immediate refresh.
     */
    private val _refreshRequests = MutableStateFlow(0L)
    val refreshRequests: StateFlow<Long> = _refreshRequests.asStateFlow()

    fun updateObdData(newObdData: ObdData) {
        _obdData.value = newObdData
    }

    fun updateDtcs(codes: List<String>) {
        _dtcCodes.value = codes
    }

    fun setScanningDtcs(scanning: Boolean) {
        _isScanningDtcs.value = scanning
    }

    fun updateObdParameter(parameter: OBDParameter, value: Float) {
        // update applies the copy atomically, and put replaces any existing reading for the same
        // PID while keeping the others.
        _obdData.update { it.copy(
            parameters = it.parameters.toMutableMap().apply {
                put(parameter.pid, ObdParameterValue(value, parameter.unit))
            }
        ) }
    }

    fun resetPeaks() {
        // Only the change matters here: collectors react to each new count, not to its value.
        _peakResetCounter.value += 1
    }

    fun requestRefresh() {
        // StateFlow skips equal values, so two requests in the same millisecond emit once.
        _refreshRequests.value = System.currentTimeMillis()
    }
}
