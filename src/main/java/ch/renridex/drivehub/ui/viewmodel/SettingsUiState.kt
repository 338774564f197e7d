/*
 * Holds one immutable snapshot of everything the settings screen shows, grouped by feature from
 * layout and OBD2 through MQTT, voice, SDVC and entitlement. Because every field has a default, a
 * bare constructor call yields a complete starting state, and a change is made by copying with
 * only the altered fields replaced. Stored preferences sit beside live values such as connection
 * status, scan progress, device lists and log counters.
 */
package ch.renridex.drivehub.ui.viewmodel

import android.bluetooth.BluetoothDevice
import ch.renridex.drivehub.obd.model.ConnectionStatus

/**
 * As a data class, equality compares every field, so two snapshots with the same values count as
 * equal, and copy keeps all fields not named. Modes such as protocol, light mode, voice routing,
 * handle mode and button position are plain strings, so no value is rejected here and each reader
 * must handle unknown text. The MQTT port is kept as text, with a default of "1883". The OBD
 * interval defaults to 100 and the SDVC stale timeout to 5000 milliseconds.
 */
data class SettingsUiState(
    // Layout
    val layoutDeviceId: String = "",
    val layoutDeviceRegistered: Boolean = false,
    val layoutAuthMessage: String? = null,
    val snapToGrid: Boolean = false,
    val immersiveStatus: Boolean = true,
    val showWallpaper: Boolean = true,
    val customWallpaperUri: String? = null,
    val preferredMediaPlayer: String? = null,
    val fanartApiKey: String? = null,

    // Editor toolbar
    val editorToolbarScale: Float = 1f,
    val editorBarOffsetX: Float = 0f,
    val editorBarOffsetY: Float = 0f,

    // OBD2
    val obdDeviceAddress: String? = null,
    val obdProtocol: String = "0",
    val obdUpdateInterval: Long = 100L,
    val obdAutoConnect: Boolean = true,
    val obdDataSource: String = "bluetooth",
    val connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val isScanning: Boolean = false,
    val discoveredDevices: List<BluetoothDevice> = emptyList(),
    val pairedDevices: List<BluetoothDevice> = emptyList(),

    // MQTT
    val mqttEnabled: Boolean = false,
    val mqttHost: String = "",
    val mqttPort: String = "1883",
    val mqttUsername: String = "",
    val mqttPassword: String = "",
    val mqttVehicleId: String = "",
    val mqttConnectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val mqttFocusedField: String? = null, // Tracks which field the user is editing

    // Weather
    val weatherManualLocation: String = "",
    val isRefreshingWeather: Boolean = false,
    val weatherRefreshMessage: String? = null,

    // Media
    val isNotificationListenerEnabled: Boolean = false,
    val isLocationPermissionGranted: Boolean = false,
    val availableMediaPlayers: List<Pair<String, String>> = emptyList(),

    // Light mode
    val lightMode: String = "AUTO",

    // Logging
    val loggingEnabled: Boolean = false,
    val verboseLogging: Boolean = false,
    val externalServicesEnabled: Boolean = true,
    val remoteMode: Boolean = false,

    // Voice - external voice recognition routing
    val useInternalVoice: Boolean = true,
    val externalVoiceMode: String = "AUTO_TRY_ALL",

    // Voice recognition mode
    val voiceRecognitionMode: String = "AUTO",

    val voiceAutoReturnHome: Boolean = true,
    val voiceHomeAddress: String? = null,
    val voiceWorkAddress: String? = null,

    // Log stats
    val totalLogged: Long = 0,
    val totalSent: Long = 0,
    val queueSize: Int = 0,

    // Vehicle
    val autoplayLastSource: Boolean = false,

    // SDVC
    val sdvcEnabled: Boolean = false,
    val sdvcStrength: Float = 1.0f,
    val sdvcMaxGain: Int = 15,
    val sdvcUseCanSpeed: Boolean = true,
    val sdvcStaleTimeoutMs: Long = 5000L,

    // Custom layout server
    val layoutServerUrl: String = "https://layouts.example",

    // CAN Bus diagnostics logging
    val canbusDiagnosticsEnabled: Boolean = false,

    // Edit button
    val hideEditButton: Boolean = false,
    val editButtonPosition: String = "TOP_END",
    val editButtonPaddingH: Int = 8,
    val editButtonPaddingV: Int = 8,
    val editorHandleMode: String = "AUTO",

    // Radio
    val radioCountry: String = "CH",

    // Pro entitlement
    val isPro: Boolean = false,
    val debugEntitlementMode: String = "Auto",
)
