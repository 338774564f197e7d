/*
 * Keeps one SystemStatus snapshot in a StateFlow that combines device state (connectivity,
 * Bluetooth, battery, screen, headphones, Wi-Fi SSID, orientation) with values the app pushes in
 * (OBD, MQTT, startup, running apps, trip-log recording). The constructor registers a network
 * callback and six broadcast receivers, then seeds the device fields by calling the same update
 * methods the receivers use. That way the snapshot is filled before any event arrives. Every write
 * goes through _status.update with copy, so each change replaces only its own fields. The
 * Bluetooth, connectivity, OBD and MQTT paths log through the optional LogManager only when their
 * value differs from the current one.
 */
package ch.renridex.drivehub.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager

import ch.renridex.drivehub.obd.model.ConnectionStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Manager for collecting system-level status info.
 *
 * @property context Context used to access system services.
 * @property logManager Optional LogManager for recording status changes.
 */
class SystemStatusManager(
    private val context: Context,
    private val logManager: ch.renridex.drivehub.system.LogManager? = null
) {
    /**
     * Only this class writes the snapshot; consumers read it through status.
     */
    private val _status = MutableStateFlow(SystemStatus())
    val status: StateFlow<SystemStatus> = _status.asStateFlow()

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter can be null on hardware without Bluetooth, so updateBluetooth reads it with a
     * safe call and then reports DISABLED.
     */
    private val bluetoothAdapter = bluetoothManager.adapter

    // Callback for network changes
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // The callbacks ignore the network passed in and re-read the active network. A change on a
        // network that is not the default still only triggers a fresh read of whatever network is
        // now active.
        override fun onAvailable(network: Network) { updateConnectivity() }
        override fun onLost(network: Network) { updateConnectivity() }
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) { updateConnectivity() }
    }

    // Broadcast receiver for bluetooth changes
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // The intent is not inspected; the adapter's enabled flag is re-read on every state
        // broadcast.
        override fun onReceive(context: Context, intent: Intent?) { updateBluetooth() }
    }

    // Broadcast receiver for battery changes
    private val batteryReceiver = object : BroadcastReceiver() {
        // The intent is passed on so its EXTRA_STATUS can be read. Power connected and
        // disconnected broadcasts carry no such extra, so those fall back to
        // BatteryManager.isCharging.
        override fun onReceive(context: Context, intent: Intent?) { updateBattery(intent) }
    }

    // Broadcast receiver for screen on/off
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Any other action leaves the snapshot untouched.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    _status.update { it.copy(
                        isScreenOn = true
                    ) }
                }
                Intent.ACTION_SCREEN_OFF -> {
                    _status.update { it.copy(
                        isScreenOn = false
                    ) }
                }
            }
        }
    }

    // Broadcast receiver for headphone state
    private val headphoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                android.content.Intent.ACTION_HEADSET_PLUG -> {
                    // A missing "state" extra defaults to 0, which counts as DISCONNECTED.
                    val headphoneState = if (intent.getIntExtra("state", 0) == 1)
                        HeadphoneState.CONNECTED else HeadphoneState.DISCONNECTED
                    if (_status.value.headphone != headphoneState) {
                        _status.update { it.copy(headphone = headphoneState) }
                    }
                }
                // This broadcast carries no state extra. It is treated as an unplug because audio
                // is about to leave the headset route.
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    // Headphones may be disconnected
                    _status.update { it.copy(headphone = HeadphoneState.DISCONNECTED) }
                }
            }
        }
    }

    // Broadcast receiver for WiFi state
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // All three Wi-Fi actions lead to the same full re-read of the SSID.
            updateWifiSsid()
        }
    }

    private val orientationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            updateOrientation()
        }
    }

    init {
        // Register network listener
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The callback fires for any network with internet capability, not only the default one,
        // which is why updateConnectivity re-reads activeNetwork itself.
        connectivityManager.registerNetworkCallback(request, networkCallback)

        // Register bluetooth listener
        context.registerReceiver(
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

        // Register battery listener
        context.registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED).apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
        )

        // Register screen on/off listener
        context.registerReceiver(
            screenReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
        )

        // Register headphone listener
        context.registerReceiver(
            headphoneReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_HEADSET_PLUG)
                addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            }
        )

        // Register WiFi SSID listener
        context.registerReceiver(
            wifiReceiver,
            IntentFilter().apply {
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            }
        )

        // Orientation changes arrive as configuration changes, so the current configuration is
        // re-read rather than taken from the intent.
        context.registerReceiver(
            orientationReceiver,
            IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        )

        // Initial status update
        updateConnectivity()
        // These calls must follow the registrations above and cover the time before the first
        // broadcast.
        updateBluetooth()
        // With a null intent the status becomes -1, so charging depends only on
        // BatteryManager.isCharging.
        updateBattery(null)
        updateWifiSsid()
        updateOrientation()

        // Initial screen state
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The screen receiver only sees on and off transitions, so the starting value comes from
        // PowerManager.isInteractive.
        _status.update { it.copy(
            isScreenOn = powerManager.isInteractive
        ) }
    }

    private fun updateOrientation() {
        val config = context.resources.configuration
        val newOrientation = orientationFromResources(config)
        if (_status.value.orientation != newOrientation) {
            _status.update { it.copy(orientation = newOrientation) }
        }
    }

    /**
     * Every value other than landscape or portrait, including an undefined orientation, maps to
     * "SQUARE".
     */
    private fun orientationFromResources(configuration: Configuration): String {
        return when (configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "LANDSCAPE"
            Configuration.ORIENTATION_PORTRAIT -> "PORTRAIT"
            else -> "SQUARE"
        }
    }

    private fun updateWifiSsid() {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID is trimmed of its surrounding quotes. A blank result or the "<unknown
            // ssid>" placeholder becomes null, so a null wifiSsid means the name is not known.
            val ssid = wifiManager.connectionInfo?.ssid
                ?.trim('"')
                ?.takeIf { !it.isNullOrBlank() && it != "<unknown ssid>" }
            // This write is unconditional, so a null SSID clears any earlier name.
            _status.update { it.copy(wifiSsid = ssid) }
        } catch (_: SecurityException) {
            // Permission missing - keep the previous SSID
        }
    }

    /** Force-refresh WiFi SSID. */
    fun refreshWifiSsid() {
        updateWifiSsid()
    }

    // Update internet and cellular status
    private fun updateConnectivity() {
        // With no active network the capabilities are null and all three flags below end up false.
        val activeNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val isCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val isInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        // The comparison runs before the update, so the log fires once per real flip of internet
        // availability.
        if (_status.value.isInternetAvailable != isInternet) {
            logManager?.network("Internet availability changed", data = mapOf("available" to isInternet.toString()))
        }

        // Cellular is reported as SIGNAL_FULL whenever the active transport is cellular, without
        // reading signal strength. For example, a mobile-data network with internet gives wifi
        // DISCONNECTED, cellular SIGNAL_FULL and isInternetAvailable true.
        _status.update { it.copy(
            wifi = if (isWifi) WifiStatus.CONNECTED else WifiStatus.DISCONNECTED,
            
            cellular = if (isCellular) CellularStatus.SIGNAL_FULL else CellularStatus.DISCONNECTED, // Simplified for now
            isInternetAvailable = isInternet
        ) }
    }

    @SuppressLint("MissingPermission")
    private fun updateBluetooth() {
        // CONNECTED here means only that the adapter is switched on, not that any device is paired
        // or linked.
        val newStatus = if (bluetoothAdapter?.isEnabled == true) {
            BluetoothStatus.CONNECTED
        } else {
            BluetoothStatus.DISABLED
        }
        val oldStatus = _status.value.bluetooth
        if (oldStatus != newStatus) {
            logManager?.service("Bluetooth status changed", data = mapOf("status" to newStatus.name))
        }
        _status.update { it.copy(bluetooth = newStatus) }
    }

    // Get battery charging status
    private fun updateBattery(intent: Intent?) {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The level is read from BatteryManager on every call, not from the broadcast's extras.
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A FULL status counts as charging. If the intent says neither CHARGING nor FULL,
        // BatteryManager.isCharging can still make the result true.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL ||
                         batteryManager.isCharging

        _status.update { it.copy(
            batteryLevel = level,
            
            isCharging = isCharging
        ) }
    }

    /**
     * A change is logged before the snapshot is written, so the log reflects the incoming value.
     */
    fun setObdStatus(status: ConnectionStatus) {
        if (_status.value.obdStatus != status) {
            logManager?.obd("OBD Status changed", data = mapOf("status" to status.name))
        }
        _status.update { it.copy(obdStatus = status) }
    }

    /**
     * Like setObdStatus, this logs only when the flag actually flips.
     */
    fun setMqttStatus(connected: Boolean) {
        if (_status.value.mqttConnected != connected) {
            logManager?.network("MQTT Status changed", data = mapOf("connected" to connected.toString()))
        }
        _status.update { it.copy(mqttConnected = connected) }
    }

    /**
     * Unlike the OBD and MQTT setters, this and the setters below write without logging.
     */
    fun setSystemStarted(started: Boolean) {
        _status.update { it.copy(isSystemStarted = started) }
    }

    /**
     * The list is stored as given, replacing the previous one.
     */
    fun setRunningApps(apps: List<RunningAppInfo>) {
        _status.update { it.copy(runningApps = apps) }
    }

    fun setTripLogRecording(recording: Boolean) {
        _status.update { it.copy(tripLogRecording = recording) }
    }
}
