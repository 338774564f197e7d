/*
 * Builds a cold Flow<Unit> that, when collected, combines the given array of source flows and
 * mirrors their latest values into model._uiState. The lambda reads each slot by position, from 0
 * through 52, so the array must hold at least 53 flows in exactly this order. Each recomputation
 * copies the current state with the new values and then emits Unit, so a collector sees one Unit
 * per state write. A slot whose runtime type does not match its cast fails inside the combine and
 * ends the collection with an exception.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.obd.model.ConnectionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Combines the settings flows into the UI state and emits Unit after every update
@Suppress("UNCHECKED_CAST")
class SettingsViewModelCombineFlow(
    private val flows: Array<Flow<*>>,
    private val model: SettingsViewModel,
) : Flow<Unit> {
    /**
     * Each collect call starts its own combine over the same sources, so two collectors subscribe
     * twice and both write into the same model state.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // combine emits nothing until every source has emitted at least once; after that, any
        // single emission reruns this block with the latest value of all slots.
        combine(*flows) { array ->
            val nightLightIntensity = array[0] as Boolean
            // Slots 0 to 2 must be non-null Booleans; a null there makes the cast throw instead of
            // defaulting.
            val autoReconnectEnabled = array[1] as Boolean
            val autoConnectOnKeyOn = array[2] as Boolean
            // Slots 3 to 9, 32, 33 and 52 are the only nullable slots; null passes through
            // unchanged, except at slot 52.
            val bluetoothMediaInputDevice = array[3] as String?
            val at5BtPanScriptContent = array[4] as String?
            val obdDeviceName = array[5] as String?
            val googleMapsShortcutIntent = array[6] as String?
            val googleMapsShortcutData = array[7] as String?
            val googleMapsShortcutPackage = array[8] as String?
            val btPinProvisioningResult = array[9] as String?
            val sttEngine = array[10] as String
            // The casts do not convert numbers: a source that emits an Int 5 into this Long slot
            // fails, because a boxed Integer is not a Long.
            val offlineCacheSizeBytes = array[11] as Long
            val isHyEdsReachableFromFlow = array[12] as Boolean
            val restResponseFlow = array[13] as String
            val hyEdsConnectionStatus = array[14] as ConnectionStatus
            val showAddDeviceDialog = array[15] as Boolean
            val newDeviceName = array[16] as String
            val newLteApn = array[17] as String
            val newIpAddress = array[18] as String
            val newPort = array[19] as String
            val newScriptPath = array[20] as String
            // This Boolean is not stored directly; it sets newIsAutoMode to RUNNING when true and
            // DISCONNECTED when false.
            val isRunning = array[21] as Boolean
            val newMacAddress = array[22] as String
            val newSshPath = array[23] as String
            val newEnableObdLte = array[24] as Boolean
            val newEnableCanbus = array[25] as Boolean
            val newEnableGps = array[26] as Boolean
            val newEnableAvOut = array[27] as Boolean
            val newEnableAvIn = array[28] as Boolean
            val newAvOutCommand = array[29] as String
            val newAvInCommand = array[30] as String
            val hasChangedFields = array[31] as Boolean
            val editScriptPath = array[32] as String?
            val editMacAddress = array[33] as String?
            val hyEdsOnlineCacheLimit = array[34] as Long
            val hyEdsOfflineCacheTtl = array[35] as Long
            // Slots 36, 40, 47 and 48 must be Int values, so a Long from the source is rejected.
            val displayTimeoutSeconds = array[36] as Int
            val isBluetoothA2dpEnabled = array[37] as Boolean
            val isPowerSaverEnabled = array[38] as Boolean
            // A Double such as 0.5 fails this cast; the source has to emit 0.5f.
            val powerSaverBrightness = array[39] as Float
            val powerSaverTimeoutSeconds = array[40] as Int
            val isUsbBridgeEnabled = array[41] as Boolean
            val targetBitrate = array[42] as Long
            val hdmiAutoPreviewResolution = array[43] as String
            val hdmiAutoPreviewForcePortrait = array[44] as Boolean
            val obdAutoConnectEnabled = array[45] as Boolean
            val sttWhisperModel = array[46] as String
            val sttWhisperMinRms = array[47] as Int
            val sttWhisperMinSpeechMs = array[48] as Int
            val sttPrompt = array[49] as String
            val nlpCommandPrompt = array[50] as String
            val nlpMultimodalEnabled = array[51] as Boolean
            // A null here is stored as "Auto", so the UI state never receives a null format; other
            // nullable slots keep their null.
            val nlpMultimodalFormat = array[52] as String?
            model._uiState.value = model._uiState.value.copy(
                nightLightIntensity = nightLightIntensity,
                autoReconnectEnabled = autoReconnectEnabled,
                autoConnectOnKeyOn = autoConnectOnKeyOn,
                bluetoothMediaInputDevice = bluetoothMediaInputDevice,
                at5BtPanScriptContent = at5BtPanScriptContent,
                obdDeviceName = obdDeviceName,
                googleMapsShortcutIntent = googleMapsShortcutIntent,
                googleMapsShortcutData = googleMapsShortcutData,
                googleMapsShortcutPackage = googleMapsShortcutPackage,
                btPinProvisioningResult = btPinProvisioningResult,
                sttEngine = sttEngine,
                offlineCacheSizeBytes = offlineCacheSizeBytes,
                isHyEdsReachableFromFlow = isHyEdsReachableFromFlow,
                restResponseFlow = restResponseFlow,
                hyEdsConnectionStatus = hyEdsConnectionStatus,
                showAddDeviceDialog = showAddDeviceDialog,
                newDeviceName = newDeviceName,
                newLteApn = newLteApn,
                newIpAddress = newIpAddress,
                newPort = newPort,
                newScriptPath = newScriptPath,
                newIsAutoMode = if (isRunning) ConnectionStatus.RUNNING else ConnectionStatus.DISCONNECTED,
                newMacAddress = newMacAddress,
                newSshPath = newSshPath,
                newEnableObdLte = newEnableObdLte,
                newEnableCanbus = newEnableCanbus,
                newEnableGps = newEnableGps,
                newEnableAvOut = newEnableAvOut,
                newEnableAvIn = newEnableAvIn,
                newAvOutCommand = newAvOutCommand,
                newAvInCommand = newAvInCommand,
                hasChangedFields = hasChangedFields,
                editScriptPath = editScriptPath,
                editMacAddress = editMacAddress,
                hyEdsOnlineCacheLimit = hyEdsOnlineCacheLimit,
                hyEdsOfflineCacheTtl = hyEdsOfflineCacheTtl,
                displayTimeoutSeconds = displayTimeoutSeconds,
                isBluetoothA2dpEnabled = isBluetoothA2dpEnabled,
                isPowerSaverEnabled = isPowerSaverEnabled,
                powerSaverBrightness = powerSaverBrightness,
                powerSaverTimeoutSeconds = powerSaverTimeoutSeconds,
                isUsbBridgeEnabled = isUsbBridgeEnabled,
                targetBitrate = targetBitrate,
                hdmiAutoPreviewResolution = hdmiAutoPreviewResolution,
                hdmiAutoPreviewForcePortrait = hdmiAutoPreviewForcePortrait,
                obdAutoConnectEnabled = obdAutoConnectEnabled,
                sttWhisperModel = sttWhisperModel,
                sttWhisperMinRms = sttWhisperMinRms,
                sttWhisperMinSpeechMs = sttWhisperMinSpeechMs,
                sttPrompt = sttPrompt,
                nlpCommandPrompt = nlpCommandPrompt,
                nlpMultimodalEnabled = nlpMultimodalEnabled,
                nlpMultimodalFormat = nlpMultimodalFormat ?: "Auto",
            )
        }.collect(collector)
    }
}
