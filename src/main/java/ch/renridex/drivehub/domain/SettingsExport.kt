package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

/**
 * Settings backup for Drive Hub that can be exported to JSON and imported back.
 *
 * Fields with a default value may be missing from the JSON and then take that default.
 */
@Serializable
data class SettingsExport(
    // ── Version ──
    val version: Int = 1,

    // ── Appearance ──
    val snapToGrid: Boolean,
    val immersiveStatus: Boolean,
    val showWallpaper: Boolean,
    val customWallpaperUri: String?,
    val editorToolbarScale: Float,
    val editorBarOffsetX: Float = 0f,
    val editorBarOffsetY: Float = 0f,
    val lightMode: String,

    // ── Plugin connectivity ──
    val remoteMode: Boolean,
    val obdDeviceAddress: String?,
    val obdProtocol: String,
    val obdUpdateInterval: Long,
    val obdAutoConnect: Boolean,
    val obdDataSource: String,
    val activeProfileId: String,
    val customProfilesJson: String?,
    val selectedDrivingMode: String,

    // ── MQTT ──
    val mqttEnabled: Boolean,
    val mqttHost: String,
    val mqttPort: String,
    val mqttUsername: String,
    val mqttPassword: String?,
    val mqttVehicleId: String,
    val mqttAllowInsecure: Boolean = false,
    val canbusDiagnosticsEnabled: Boolean,
    val weatherManualLocation: String,
    val plexToken: String?,
    val plexServerUrl: String,
    val plexClientIdentifier: String?,
    val layoutServerUrl: String,

    // ── Navi voice ──
    val naviVoiceEnabled: Boolean,

    // ── Logging / diagnostics ──
    val loggingEnabled: Boolean,
    val verboseLogging: Boolean,
    val externalServicesEnabled: Boolean,

    // Optional fields with defaults, so exports without them still decode
    val useInternalVoice: Boolean? = true,
    val externalVoiceMode: String? = "AUTO_TRY_ALL",

    // ── SDVC (Speed-Dependent Volume Control) ──
    val sdvcEnabled: Boolean = false,
    val sdvcStrength: Float = 1.0f,
    val sdvcMaxGain: Int = 15,
    val sdvcUseCanSpeed: Boolean = true,
    val sdvcStaleTimeoutMs: Long = 5000L,

    // ── Edit button visibility ──
    val hideEditButton: Boolean = false,
    val editButtonPosition: String = "TOP_END",
    val editButtonPaddingH: Int = 8,
    val editButtonPaddingV: Int = 8,

    // ── Editor handle mode ──
    val editorHandleMode: String = "AUTO",

    // ── Trip logging ──
    val tripLogEnabled: Boolean = false,
    val tripLogAutoStart: Boolean = true,
    val tripLogRetentionDays: Int = 90,

    // ── Triggers ──
    val triggersJson: String? = null,
)
