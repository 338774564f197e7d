/*
 * Holds one immutable snapshot of device radios, OBD and MQTT links, power, audio and app state,
 * with two derived flags that condense the radio fields.
 */
package ch.renridex.drivehub.system

import ch.renridex.drivehub.obd.model.ConnectionStatus

/**
 * The defaults describe a device with nothing connected, battery level unknown (-1), screen on and
 * landscape orientation.
 */
data class SystemStatus(
    val wifi: WifiStatus = WifiStatus.DISABLED,
    val bluetooth: BluetoothStatus = BluetoothStatus.DISABLED,
    val cellular: CellularStatus = CellularStatus.DISCONNECTED,
    val isInternetAvailable: Boolean = false,
    val obdStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val mqttConnected: Boolean = false,
    val isSystemStarted: Boolean = false,
    val runningApps: List<RunningAppInfo> = emptyList(),
    val batteryLevel: Int = -1,
    val isCharging: Boolean = false,
    val isScreenOn: Boolean = true,
    val headphone: HeadphoneState = HeadphoneState.DISCONNECTED,
    val wifiSsid: String? = null,
    val tripLogRecording: Boolean = false,
    val orientation: String = "LANDSCAPE"
) {
    val isBluetoothConnected: Boolean get() = bluetooth == BluetoothStatus.CONNECTED
    /**
     * Any cellular state other than DISCONNECTED counts as connected, even when
     * isInternetAvailable is false and Wi-Fi is off.
     */
    val isNetworkConnected: Boolean
        get() = isInternetAvailable ||
                wifi == WifiStatus.CONNECTED ||
                cellular != CellularStatus.DISCONNECTED
}
