/*
 * Unpacks one array of latest values, as produced by combining several flows, into a
 * LauncherUiState and emits it to the caller's collector. Each value is read by its fixed
 * position, so the array order must match the order of the source flows. The layout and elements
 * given at construction are copied unchanged into every emitted state.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherUiStateCombiner(
    private val layout: LauncherLayout,
    private val elements: List<ch.renridex.drivehub.domain.ResolvedElement>,
) {
    /**
     * Expects at least 20 entries, and a shorter array throws. A position read with as throws
     * ClassCastException on a wrong type, while a position read with as? becomes null instead.
     */
    suspend fun combine(collector: FlowCollector<LauncherUiState>, values: Array<Any?>) {
        val showRecordingPrompt = values[0] as Boolean
        val discoveredDeviceIds = values[1] as Set<String>
        val connected = values[2] as Boolean
        val connecting = values[3] as Boolean
        val lastVehicleInfo = values[4] as? String
        val engineVolume = values[5] as Float
        val beepVolume = values[6] as Float
        val fuelPrice = values[7] as Float
        val hasObd = values[8] as Boolean
        val obdStatusLabel = values[9] as? String
        val isObd2TcpConnecting = values[10] as Boolean
        val savedDeviceName = values[11] as? String
        val savedDeviceMac = values[12] as? String
        val obd2SavedName = values[13] as? String
        val obd2SavedAddress = values[14] as? String
        val isObd2TcpConnected = values[15] as Boolean
        val obd2ProfileName = values[16] as String
        val obd2AdapterBatteryVoltageRaw = values[17] as Int
        val obd2VehicleBatteryVoltageRaw = values[18] as Int
        val obd2PhaseLabel = values[19] as String
        // This is null when no device ids were discovered; with several ids, the one picked
        // follows the set's iteration order.
        val discoveredVolvoDeviceId = discoveredDeviceIds.firstOrNull()
        // Prefer the saved OBD2 address, then the saved device MAC, then the saved device name.
        val obd2Address = obd2SavedAddress ?: savedDeviceMac ?: savedDeviceName

        // The saved device MAC and name reach the state only through obd2Address.
        collector.emit(
            LauncherUiState(
                layout,
                elements,
                showRecordingPrompt,
                discoveredVolvoDeviceId,
                discoveredDeviceIds,
                connected,
                connecting,
                lastVehicleInfo,
                engineVolume,
                beepVolume,
                fuelPrice,
                hasObd,
                obdStatusLabel,
                isObd2TcpConnecting,
                obd2Address,
                obd2SavedName,
                isObd2TcpConnected,
                obd2ProfileName,
                obd2AdapterBatteryVoltageRaw,
                obd2VehicleBatteryVoltageRaw,
                obd2PhaseLabel,
            ),
        )
    }
}
