/*
 * Keeps the launcher's settings in two DataStore preference files. Plain values live under the
 * names in Keys. A separate store holds each secret value as AES-GCM ciphertext under its own
 * name. Most public flows map the latest snapshot of a store to a single value, with a default for
 * unset keys, and each setter runs one atomic edit on the matching store. The encrypted store is
 * decoded whole into a name-to-text map on every snapshot, using a key file created on first use.
 * Vehicle profiles and triggers come from the two repositories passed in. getExportData gathers
 * all of this into one SettingsExport JSON string, and importSettings writes such a string back in
 * three separate steps.
 */
package ch.renridex.drivehub.data.settings

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ch.renridex.drivehub.data.remote.LayoutConfig
import ch.renridex.drivehub.data.repository.TriggerRepository
import ch.renridex.drivehub.data.repository.VehicleProfileRepository
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.SettingsExport
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.obd.model.VehicleProfile
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

/**
 * The top-level delegate yields one DataStore per file for the whole process. DataStore allows
 * only one active instance per file, so opening this file some other way in the same process would
 * conflict.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
/**
 * Encrypted values sit in their own file, so their names can never collide with the plain keys in
 * Keys.
 */
private val Context.secureSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "secure_settings")

/**
 * App settings on DataStore Preferences. Credentials and tokens that have no key in [Keys] live in
 * a second store whose values are AES-GCM encrypted. Vehicle profiles are handed on to
 * [VehicleProfileRepository].
 */
class SettingsRepository(
    context: Context,
    private val triggerRepository: TriggerRepository,
    private val vehicleProfileRepository: VehicleProfileRepository,
) {
    // The application context is kept instead of the caller's, so this long-lived object never
    // holds on to an Activity.
    private val appContext = context.applicationContext
    private val dataStore: DataStore<Preferences> = appContext.settingsDataStore
    private val secureStore: DataStore<Preferences> = appContext.secureSettingsDataStore

    // Each string is the name written to disk, and each key fixes the stored type. Renaming a
    // string leaves the old value unread under the new name, and changing a key's type breaks
    // reading values that are already saved.
    object Keys {
        val snapToGrid = booleanPreferencesKey("snapToGrid")
        val immersiveStatus = booleanPreferencesKey("immersiveStatus")
        val showWallpaper = booleanPreferencesKey("showWallpaper")
        val customWallpaperUri = stringPreferencesKey("customWallpaperUri")
        val editorToolbarScale = floatPreferencesKey("editorToolbarScale")
        val editorBarOffsetX = floatPreferencesKey("editorBarOffsetX")
        val editorBarOffsetY = floatPreferencesKey("editorBarOffsetY")
        val lightMode = stringPreferencesKey("lightMode")
        val remoteMode = booleanPreferencesKey("remoteMode")
        val obdDeviceAddress = stringPreferencesKey("obdDeviceAddress")
        val obdProtocol = stringPreferencesKey("obdProtocol")
        val obdUpdateInterval = longPreferencesKey("obdUpdateInterval")
        val obdAutoConnect = booleanPreferencesKey("obdAutoConnect")
        val obdDataSource = stringPreferencesKey("obdDataSource")
        val activeProfileId = stringPreferencesKey("activeProfileId")
        val customProfilesJson = stringPreferencesKey("customProfilesJson")
        val selectedDrivingMode = stringPreferencesKey("selectedDrivingMode")
        val mqttEnabled = booleanPreferencesKey("mqttEnabled")
        val mqttHost = stringPreferencesKey("mqttHost")
        val mqttPort = stringPreferencesKey("mqttPort")
        val mqttVehicleId = stringPreferencesKey("mqttVehicleId")
        val mqttAllowInsecure = booleanPreferencesKey("mqttAllowInsecure")
        val canbusDiagnosticsEnabled = booleanPreferencesKey("canbusDiagnosticsEnabled")
        val weatherManualLocation = stringPreferencesKey("weatherManualLocation")
        val layoutServerUrl = stringPreferencesKey("layoutServerUrl")
        val naviVoiceEnabled = booleanPreferencesKey("naviVoiceEnabled")
        val loggingEnabled = booleanPreferencesKey("loggingEnabled")
        val verboseLogging = booleanPreferencesKey("verboseLogging")
        val externalServicesEnabled = booleanPreferencesKey("externalServicesEnabled")
        val useInternalVoice = booleanPreferencesKey("useInternalVoice")
        val externalVoiceMode = stringPreferencesKey("externalVoiceMode")
        val sdvcEnabled = booleanPreferencesKey("sdvcEnabled")
        val sdvcStrength = floatPreferencesKey("sdvcStrength")
        val sdvcMaxGain = intPreferencesKey("sdvcMaxGain")
        val sdvcUseCanSpeed = booleanPreferencesKey("sdvcUseCanSpeed")
        val sdvcStaleTimeoutMs = longPreferencesKey("sdvcStaleTimeoutMs")
        val hideEditButton = booleanPreferencesKey("hideEditButton")
        val editButtonPosition = stringPreferencesKey("editButtonPosition")
        val editButtonPaddingH = intPreferencesKey("editButtonPaddingH")
        val editButtonPaddingV = intPreferencesKey("editButtonPaddingV")
        val editorHandleMode = stringPreferencesKey("editorHandleMode")
        val tripLogEnabled = booleanPreferencesKey("tripLogEnabled")
        val tripLogAutoStart = booleanPreferencesKey("tripLogAutoStart")
        val tripLogRetentionDays = intPreferencesKey("tripLogRetentionDays")
        val autoplayLastSource = booleanPreferencesKey("autoplayLastSource")
        val preferredMediaPlayer = stringPreferencesKey("preferredMediaPlayer")
        val debugEntitlementMode = stringPreferencesKey("debugEntitlementMode")
        val activeLayoutName = stringPreferencesKey("activeLayoutName")
        val radioCountry = stringPreferencesKey("radioCountry")
        val bluetoothEnabled = booleanPreferencesKey("bluetoothEnabled")
        val wifiEnabled = booleanPreferencesKey("wifiEnabled")
        val hotspotEnabled = booleanPreferencesKey("hotspotEnabled")
        val voiceRecognitionMode = stringPreferencesKey("voiceRecognitionMode")
        val voiceAutoReturnHome = booleanPreferencesKey("voiceAutoReturnHome")
        val homeAddress = stringPreferencesKey("homeAddress")
        val workAddress = stringPreferencesKey("workAddress")
        val lastActiveSourceId = stringPreferencesKey("lastActiveSourceId")
        val lastRadioStationId = longPreferencesKey("lastRadioStationId")
        val lastSuccessfulVoiceLocale = stringPreferencesKey("lastSuccessfulVoiceLocale")
        val lastSuccessfulVoiceMediaPackage = stringPreferencesKey("lastSuccessfulVoiceMediaPackage")
    }

    // ── Appearance / editor ──
    val snapToGrid: Flow<Boolean> = dataStore.data.map { it[Keys.snapToGrid] ?: false }
    // Each of these mapped flows emits again whenever any key in the settings file changes, not
    // only its own key, because it maps the whole snapshot.
    val immersiveStatus: Flow<Boolean> = dataStore.data.map { it[Keys.immersiveStatus] ?: true }
    val showWallpaper: Flow<Boolean> = ShowWallpaperFlow(dataStore.data)
    val customWallpaperUri: Flow<String?> = dataStore.data.map { it[Keys.customWallpaperUri] }
    val editorToolbarScale: Flow<Float> = dataStore.data.map { it[Keys.editorToolbarScale] ?: 1f }
    val editorBarOffsetX: Flow<Float> = dataStore.data.map { it[Keys.editorBarOffsetX] ?: 0f }
    val editorBarOffsetY: Flow<Float> = dataStore.data.map { it[Keys.editorBarOffsetY] ?: 0f }
    val lightMode: Flow<String> = dataStore.data.map { it[Keys.lightMode] ?: "AUTO" }
    val hideEditButton: Flow<Boolean> = dataStore.data.map { it[Keys.hideEditButton] ?: false }
    val editButtonPosition: Flow<String> = dataStore.data.map { it[Keys.editButtonPosition] ?: "TOP_END" }
    val editButtonPaddingH: Flow<Int> = dataStore.data.map { it[Keys.editButtonPaddingH] ?: 8 }
    val editButtonPaddingV: Flow<Int> = EditButtonPaddingVFlow(dataStore.data)
    val editorHandleMode: Flow<String> = EditorHandleModeFlow(dataStore.data)
    val remoteMode: Flow<Boolean> = dataStore.data.map { it[Keys.remoteMode] ?: false }
    val activeLayoutName: Flow<String?> = dataStore.data.map { it[Keys.activeLayoutName] }

    // ── OBD / vehicle ──
    // A settings import stores a missing address as "", which reads back as unset.
    val obdDeviceAddress: Flow<String?> = dataStore.data.map { it[Keys.obdDeviceAddress]?.ifEmpty { null } }
    val obdProtocol: Flow<String> = dataStore.data.map { it[Keys.obdProtocol] ?: "0" }
    val obdUpdateInterval: Flow<Long> = dataStore.data.map { it[Keys.obdUpdateInterval] ?: 100L }
    val obdAutoConnect: Flow<Boolean> = dataStore.data.map { it[Keys.obdAutoConnect] ?: true }
    val obdDataSource: Flow<String> = dataStore.data.map { it[Keys.obdDataSource] ?: "bluetooth" }
    // When no profile was ever chosen, "generic" is returned, so consumers always get a non-null
    // id.
    val activeProfileId: Flow<String> = dataStore.data.map { it[Keys.activeProfileId] ?: "generic" }
    val selectedDrivingMode: Flow<String> = dataStore.data.map { it[Keys.selectedDrivingMode] ?: "AUTO" }
    // Profiles do not come from either preference file; this is the profile repository's own flow,
    // passed through.
    val allProfiles: Flow<List<VehicleProfile>> = vehicleProfileRepository.allProfiles
    val tripLogEnabled: Flow<Boolean> = TripLogEnabledFlow(dataStore.data)
    val tripLogAutoStart: Flow<Boolean> = TripLogAutoStartFlow(dataStore.data)

    // ── MQTT / services ──
    val mqttEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.mqttEnabled] ?: false }
    val mqttHost: Flow<String> = dataStore.data.map { it[Keys.mqttHost] ?: "" }
    // The port is stored as text with "1883" as the default, so nothing here checks that it is a
    // number.
    val mqttPort: Flow<String> = dataStore.data.map { it[Keys.mqttPort] ?: "1883" }
    val mqttVehicleId: Flow<String> = dataStore.data.map { it[Keys.mqttVehicleId] ?: "" }
    val mqttAllowInsecure: Flow<Boolean> = dataStore.data.map { it[Keys.mqttAllowInsecure] ?: false }
    val canbusDiagnosticsEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.canbusDiagnosticsEnabled] ?: false }
    val weatherManualLocation: Flow<String> = dataStore.data.map { it[Keys.weatherManualLocation] ?: "" }
    // When unset, this falls back to LayoutConfig.DEFAULT_BASE_URL. Values written through
    // setLayoutServerUrl never end with a slash.
    val layoutServerUrl: Flow<String> = dataStore.data.map { it[Keys.layoutServerUrl] ?: LayoutConfig.DEFAULT_BASE_URL }
    val loggingEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.loggingEnabled] ?: false }
    val verboseLogging: Flow<Boolean> = dataStore.data.map { it[Keys.verboseLogging] ?: false }
    // Unlike most toggles here, external services default to on until the user turns them off.
    val externalServicesEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.externalServicesEnabled] ?: true }
    val debugEntitlementMode: Flow<String?> = DebugEntitlementModeFlow(dataStore.data)

    // ── Voice / navigation ──
    val naviVoiceEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.naviVoiceEnabled] ?: false }
    val useInternalVoice: Flow<Boolean> = UseInternalVoiceFlow(dataStore.data)
    val externalVoiceMode: Flow<String> = dataStore.data.map { it[Keys.externalVoiceMode] ?: "AUTO_TRY_ALL" }
    val voiceRecognitionMode: Flow<String> = dataStore.data.map { it[Keys.voiceRecognitionMode] ?: "AUTO" }
    val voiceAutoReturnHome: Flow<Boolean> = dataStore.data.map { it[Keys.voiceAutoReturnHome] ?: true }
    val homeAddress: Flow<String?> = dataStore.data.map { it[Keys.homeAddress] }
    val workAddress: Flow<String?> = dataStore.data.map { it[Keys.workAddress] }
    val lastSuccessfulVoiceMediaPackage: Flow<String?> = dataStore.data.map { it[Keys.lastSuccessfulVoiceMediaPackage] }

    // ── Media ──
    val autoplayLastSource: Flow<Boolean> = dataStore.data.map { it[Keys.autoplayLastSource] ?: false }
    val preferredMediaPlayer: Flow<String?> = PreferredMediaPlayerFlow(dataStore.data)
    val lastActiveSourceId: Flow<String?> = dataStore.data.map { it[Keys.lastActiveSourceId] }
    // An unset station id reads as null, not 0.
    val lastRadioStationId: Flow<Long?> = dataStore.data.map { it[Keys.lastRadioStationId] }
    val radioCountry: Flow<String> = RadioCountryFlow(dataStore.data)

    // ── SDVC ──
    val sdvcEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.sdvcEnabled] ?: false }
    val sdvcStrength: Flow<Float> = SdvcStrengthFlow(dataStore.data)
    val sdvcMaxGain: Flow<Int> = SdvcMaxGainFlow(dataStore.data)
    val sdvcUseCanSpeed: Flow<Boolean> = SdvcUseCanSpeedFlow(dataStore.data)
    val sdvcStaleTimeoutMs: Flow<Long> = SdvcStaleTimeoutMsFlow(dataStore.data)

    // ── System toggles ──
    val wifiEnabled: Flow<Boolean> = WifiEnabledFlow(dataStore.data)
    val bluetoothEnabled: Flow<Boolean> = BluetoothEnabledFlow(dataStore.data)
    val hotspotEnabled: Flow<Boolean> = HotspotEnabledFlow(dataStore.data)

    // ── Encrypted values (no preference key) ──
    // Each snapshot is decrypted into a name → plain text map; a value that cannot be decrypted
    // (e.g. restored onto another device without the key file) reads as unset.
    private val secureValues: Flow<Map<*, *>> = secureStore.data.map { prefs ->
        prefs.asMap().entries.associate { (key, value) -> key.name to (value as? String)?.let { decryptOrNull(it) } }
    }
    // An unset or undecryptable username reads as an empty string. plexToken, plexClientIdentifier
    // and fanartApiKey keep null for the same cases.
    val mqttUsername: Flow<String> = EncryptedStringFlow(secureValues, MQTT_USERNAME).map { it ?: "" }
    val mqttPassword: Flow<String> = EncryptedStringFlow(secureValues, MQTT_PASSWORD).map { it ?: "" }
    val plexToken: Flow<String?> = EncryptedStringFlow(secureValues, PLEX_TOKEN)
    // The server URL falls back to DEFAULT_PLEX_SERVER_URL when the stored value is missing or
    // fails to decrypt.
    val plexServerUrl: Flow<String> = EncryptedStringFlow(secureValues, PLEX_SERVER_URL).map { it ?: DEFAULT_PLEX_SERVER_URL }
    val plexClientIdentifier: Flow<String?> = EncryptedStringFlow(secureValues, PLEX_CLIENT_IDENTIFIER)
    val fanartApiKey: Flow<String?> = EncryptedStringFlow(secureValues, FANART_API_KEY)

    // ── Getter forms used by callers (JVM names differ from the property getters of the same name) ──
    @JvmName("lightModeFlow") fun getLightMode(): Flow<String> = lightMode
    // A property such as remoteMode already compiles to a JVM method named getRemoteMode(), so a
    // function with that name would clash on the JVM. @JvmName gives the function the JVM name
    // remoteModeFlow, while Kotlin callers still write getRemoteMode().
    @JvmName("remoteModeFlow") fun getRemoteMode(): Flow<Boolean> = remoteMode
    @JvmName("externalServicesEnabledFlow") fun getExternalServicesEnabled(): Flow<Boolean> = externalServicesEnabled
    @JvmName("mqttEnabledFlow") fun getMqttEnabled(): Flow<Boolean> = mqttEnabled
    @JvmName("mqttHostFlow") fun getMqttHost(): Flow<String> = mqttHost
    @JvmName("mqttPortFlow") fun getMqttPort(): Flow<String> = mqttPort
    @JvmName("mqttUsernameFlow") fun getMqttUsername(): Flow<String> = mqttUsername
    @JvmName("mqttPasswordFlow") fun getMqttPassword(): Flow<String> = mqttPassword
    @JvmName("mqttVehicleIdFlow") fun getMqttVehicleId(): Flow<String> = mqttVehicleId
    @JvmName("mqttAllowInsecureFlow") fun getMqttAllowInsecure(): Flow<Boolean> = mqttAllowInsecure
    @JvmName("radioCountryFlow") fun getRadioCountry(): Flow<String> = radioCountry
    @JvmName("plexTokenFlow") fun getPlexToken(): Flow<String?> = plexToken
    @JvmName("plexServerUrlFlow") fun getPlexServerUrl(): Flow<String> = plexServerUrl
    @JvmName("plexClientIdentifierFlow") fun getPlexClientIdentifier(): Flow<String?> = plexClientIdentifier
    @JvmName("voiceRecognitionModeFlow") fun getVoiceRecognitionMode(): Flow<String> = voiceRecognitionMode
    // No property is named lastSuccessfulVoiceLocale, so this getter has no clash and needs no
    // JvmName. It builds a new mapped flow on every call.
    fun getLastSuccessfulVoiceLocale(): Flow<String?> = dataStore.data.map { it[Keys.lastSuccessfulVoiceLocale] }
    @JvmName("activeProfileIdFlow") fun getActiveProfileId(): Flow<String> = activeProfileId
    @JvmName("allProfilesFlow") fun getAllProfiles(): Flow<List<VehicleProfile>> = allProfiles

    // ── Setters ──
    suspend fun setSnapToGrid(enabled: Boolean) { dataStore.edit { it.setSnapToGrid(enabled) } }
    // Each setter suspends until DataStore has written the edited snapshot. The edit block is an
    // atomic read-modify-write, so concurrent setters on different keys do not overwrite each
    // other.
    suspend fun setImmersiveStatus(enabled: Boolean) { dataStore.edit { it.setImmersiveStatus(enabled) } }
    suspend fun setShowWallpaper(enabled: Boolean) { dataStore.edit { it.setShowWallpaper(enabled) } }
    suspend fun setCustomWallpaperUri(uri: String?) { dataStore.edit { CustomWallpaperUriEdit(uri)(it) } }
    suspend fun setEditorToolbarScale(scale: Float) { dataStore.edit { EditorToolbarScaleEdit(scale)(it) } }
    suspend fun setEditorBarOffset(offsetX: Float, offsetY: Float) { dataStore.edit { EditorBarOffsetEdit(offsetX, offsetY)(it) } }
    suspend fun setEditorHandleMode(mode: String) { dataStore.edit { EditorHandleModeEdit(mode)(it) } }
    suspend fun setHideEditButton(enabled: Boolean) { dataStore.edit { it.setHideEditButton(enabled) } }
    suspend fun setEditButtonPosition(position: String) { dataStore.edit { EditButtonPositionEdit(position)(it) } }
    suspend fun setEditButtonPadding(horizontal: Int, vertical: Int) { dataStore.edit { EditButtonPaddingEdit(horizontal, vertical)(it) } }
    suspend fun setLightMode(mode: String) { dataStore.edit { it.setLightMode(mode) } }
    suspend fun setRemoteMode(enabled: Boolean) { dataStore.edit { it.setRemoteMode(enabled) } }
    suspend fun setActiveLayoutName(name: String?) { dataStore.edit(SetActiveLayoutNameEdit(name)) }

    suspend fun setObdDeviceAddress(address: String?) { dataStore.edit { it.setObdDeviceAddress(address) } }
    suspend fun setObdProtocol(protocol: String) { dataStore.edit { it.setObdProtocol(protocol) } }
    suspend fun setObdDataSource(source: String) { dataStore.edit { it.setObdDataSource(source) } }
    suspend fun setActiveProfileId(id: String) { dataStore.edit(SetActiveProfileIdEdit(id)) }
    suspend fun setSelectedDrivingMode(mode: String) { dataStore.edit { it.setSelectedDrivingMode(mode) } }
    suspend fun setDrivingMode(mode: DrivingMode) { dataStore.edit { DrivingModeEdit(mode)(it) } }
    suspend fun setTripLogEnabled(enabled: Boolean) { dataStore.edit(SetTripLogEnabledEdit(enabled)) }
    suspend fun setTripLogAutoStart(enabled: Boolean) { dataStore.edit { it.setTripLogAutoStart(enabled) } }
    suspend fun setTripLogRetentionDays(days: Int) { dataStore.edit(SetTripLogRetentionDaysEdit(days)) }

    suspend fun setMqttEnabled(enabled: Boolean) { dataStore.edit { it.setMqttEnabled(enabled) } }
    suspend fun setMqttHost(host: String) { dataStore.edit { it.setMqttHost(host) } }
    suspend fun setMqttPort(port: String) { dataStore.edit { it.setMqttPort(port) } }
    suspend fun setMqttVehicleId(id: String) { dataStore.edit { it.setMqttVehicleId(id) } }
    suspend fun setMqttAllowInsecure(enabled: Boolean) { dataStore.edit { it.setMqttAllowInsecure(enabled) } }
    suspend fun setCanbusDiagnosticsEnabled(enabled: Boolean) { dataStore.edit { CanbusDiagnosticsEnabledEdit(enabled)(it) } }
    suspend fun setWeatherManualLocation(location: String) { dataStore.edit(SetWeatherManualLocationEdit(location)) }
    // For example, "  srv/path//  " is trimmed to "srv/path//" and then to "srv/path". A lone "/"
    // trims to empty and is replaced by the default.
    suspend fun setLayoutServerUrl(url: String) {
        // A blank entry goes back to the default server; paths are appended with a leading slash.
        dataStore.edit { it.setLayoutServerUrl(url.trim().trimEnd('/').ifBlank { LayoutConfig.DEFAULT_BASE_URL }) }
    }
    suspend fun setLoggingEnabled(enabled: Boolean) { dataStore.edit { it.setLoggingEnabled(enabled) } }
    suspend fun setVerboseLogging(enabled: Boolean) { dataStore.edit(SetVerboseLoggingEdit(enabled)) }
    suspend fun setExternalServicesEnabled(enabled: Boolean) { dataStore.edit { it.setExternalServicesEnabled(enabled) } }
    suspend fun setDebugEntitlementMode(mode: String?) { dataStore.edit { DebugEntitlementModeEdit(mode)(it) } }

    suspend fun setNaviVoiceEnabled(enabled: Boolean) { dataStore.edit { it.setNaviVoiceEnabled(enabled) } }
    suspend fun setUseInternalVoice(enabled: Boolean) { dataStore.edit(SetUseInternalVoiceEdit(enabled)) }
    suspend fun setExternalVoiceMode(mode: String) { dataStore.edit { it.setExternalVoiceMode(mode) } }
    suspend fun setVoiceRecognitionMode(mode: String) { dataStore.edit(SetVoiceRecognitionModeEdit(mode)) }
    suspend fun setVoiceAutoReturnHome(enabled: Boolean) { dataStore.edit(SetVoiceAutoReturnHomeEdit(enabled)) }
    suspend fun setHomeAddress(address: String?) { dataStore.edit { it.setHomeAddress(address) } }
    suspend fun setWorkAddress(address: String?) { dataStore.edit(SetWorkAddressEdit(address)) }
    suspend fun setLastSuccessfulVoiceLocale(locale: String?) { dataStore.edit { it.setLastSuccessfulVoiceLocale(locale) } }
    suspend fun setLastSuccessfulVoiceMediaPackage(pkg: String?) { dataStore.edit { it.setLastSuccessfulVoiceMediaPackage(pkg) } }

    suspend fun setAutoplayLastSource(enabled: Boolean) { dataStore.edit { AutoplayLastSourceEdit(enabled)(it) } }
    suspend fun setPreferredMediaPlayer(packageName: String?) { dataStore.edit { it.setPreferredMediaPlayer(packageName) } }
    suspend fun setLastActiveSourceId(id: String?) { dataStore.edit { it.setLastActiveSourceId(id) } }
    suspend fun setLastRadioStationId(id: Long?) { dataStore.edit { it.setLastRadioStationId(id) } }
    suspend fun setRadioCountry(country: String) { dataStore.edit { it.setRadioCountry(country) } }

    suspend fun setSdvcEnabled(enabled: Boolean) { dataStore.edit { it.setSdvcEnabled(enabled) } }
    suspend fun setSdvcStrength(strength: Float) { dataStore.edit { it.setSdvcStrength(strength) } }
    suspend fun setSdvcMaxGain(maxGain: Int) { dataStore.edit { it.setSdvcMaxGain(maxGain) } }
    suspend fun setSdvcUseCanSpeed(enabled: Boolean) { dataStore.edit { it.setSdvcUseCanSpeed(enabled) } }
    suspend fun setSdvcStaleTimeoutMs(timeoutMs: Long) { dataStore.edit { it.setSdvcStaleTimeoutMs(timeoutMs) } }

    suspend fun setWifiEnabled(enabled: Boolean) { dataStore.edit(SetWifiEnabledEdit(enabled)) }
    suspend fun setBluetoothEnabled(enabled: Boolean) { dataStore.edit { BluetoothEnabledEdit(enabled)(it) } }
    suspend fun setHotspotEnabled(enabled: Boolean) { dataStore.edit { it.setHotspotEnabled(enabled) } }

    // These setters write only to the encrypted store. Each call encrypts with a fresh IV, so
    // saving the same text twice stores different ciphertext.
    suspend fun setMqttUsername(username: String) { secureStore.edit { putSecure(it, MQTT_USERNAME, username) } }
    suspend fun setMqttPassword(password: String) { secureStore.edit { putSecure(it, MQTT_PASSWORD, password) } }
    // A null token removes the entry, after which plexToken emits null.
    suspend fun setPlexToken(token: String?) { secureStore.edit { putSecure(it, PLEX_TOKEN, token) } }
    suspend fun setPlexServerUrl(url: String) { secureStore.edit { putSecure(it, PLEX_SERVER_URL, url) } }
    suspend fun setPlexClientIdentifier(id: String) { secureStore.edit { putSecure(it, PLEX_CLIENT_IDENTIFIER, id) } }
    suspend fun setFanartApiKey(key: String?) { secureStore.edit { putSecure(it, FANART_API_KEY, key) } }

    // ── Vehicle profiles ──
    suspend fun saveProfile(profile: VehicleProfile) = vehicleProfileRepository.saveProfile(profile)
    // Profile writes go to the profile repository and never touch either preference store.
    suspend fun deleteProfile(id: String) = vehicleProfileRepository.deleteProfile(id)

    // ── Export / import (the debug entitlement mode is deliberately left out of both) ──
    suspend fun getExportData(): String {
        // This single snapshot serves the two keys that have no flow property here,
        // customProfilesJson and tripLogRetentionDays (90 when unset). Every other field is read
        // through its own flow's first(), which takes the current snapshot again.
        val prefs = dataStore.data.first()
        val export = SettingsExport(
            snapToGrid = snapToGrid.first(),
            immersiveStatus = immersiveStatus.first(),
            showWallpaper = showWallpaper.first(),
            customWallpaperUri = customWallpaperUri.first(),
            editorToolbarScale = editorToolbarScale.first(),
            editorBarOffsetX = editorBarOffsetX.first(),
            editorBarOffsetY = editorBarOffsetY.first(),
            lightMode = lightMode.first(),
            remoteMode = remoteMode.first(),
            obdDeviceAddress = obdDeviceAddress.first(),
            obdProtocol = obdProtocol.first(),
            obdUpdateInterval = obdUpdateInterval.first(),
            obdAutoConnect = obdAutoConnect.first(),
            obdDataSource = obdDataSource.first(),
            activeProfileId = activeProfileId.first(),
            customProfilesJson = prefs[Keys.customProfilesJson],
            selectedDrivingMode = selectedDrivingMode.first(),
            mqttEnabled = mqttEnabled.first(),
            mqttHost = mqttHost.first(),
            mqttPort = mqttPort.first(),
            mqttUsername = mqttUsername.first(),
            mqttPassword = mqttPassword.first(),
            mqttVehicleId = mqttVehicleId.first(),
            mqttAllowInsecure = mqttAllowInsecure.first(),
            canbusDiagnosticsEnabled = canbusDiagnosticsEnabled.first(),
            weatherManualLocation = weatherManualLocation.first(),
            plexToken = plexToken.first(),
            plexServerUrl = plexServerUrl.first(),
            plexClientIdentifier = plexClientIdentifier.first(),
            layoutServerUrl = layoutServerUrl.first(),
            naviVoiceEnabled = naviVoiceEnabled.first(),
            loggingEnabled = loggingEnabled.first(),
            verboseLogging = verboseLogging.first(),
            externalServicesEnabled = externalServicesEnabled.first(),
            useInternalVoice = useInternalVoice.first(),
            externalVoiceMode = externalVoiceMode.first(),
            sdvcEnabled = sdvcEnabled.first(),
            sdvcStrength = sdvcStrength.first(),
            sdvcMaxGain = sdvcMaxGain.first(),
            sdvcUseCanSpeed = sdvcUseCanSpeed.first(),
            sdvcStaleTimeoutMs = sdvcStaleTimeoutMs.first(),
            hideEditButton = hideEditButton.first(),
            editButtonPosition = editButtonPosition.first(),
            editButtonPaddingH = editButtonPaddingH.first(),
            editButtonPaddingV = editButtonPaddingV.first(),
            editorHandleMode = editorHandleMode.first(),
            tripLogEnabled = tripLogEnabled.first(),
            tripLogAutoStart = tripLogAutoStart.first(),
            tripLogRetentionDays = prefs[Keys.tripLogRetentionDays] ?: 90,
            triggersJson = LauncherJson.json.encodeToString(triggerListSerializer, triggerRepository.getAllTriggersSync()),
        )
        // The MQTT credentials and tokens appear in this JSON as decrypted text, because they were
        // read through the decrypting flows.
        return LauncherJson.json.encodeToString(SettingsExport.serializer(), export)
    }

    /**
     * Applies an exported settings payload. ImportSettingsEdit writes the preference keys; the
     * encrypted values and the triggers it skips are written here. Triggers are replaced only
     * when the payload carries them.
     */
    suspend fun importSettings(json: String) {
        // A payload that does not decode throws here, before either store is written.
        val export = LauncherJson.json.decodeFromString(SettingsExport.serializer(), json)
        // This edit commits on its own, so if a later step throws, these preference values stay
        // applied.
        dataStore.edit(ImportSettingsEdit(export))
        // Every value is encrypted again with this device's key, so an export taken on one device
        // can be imported on another. A null value in the payload removes that entry.
        secureStore.edit {
            putSecure(it, MQTT_USERNAME, export.mqttUsername)
            putSecure(it, MQTT_PASSWORD, export.mqttPassword)
            putSecure(it, PLEX_TOKEN, export.plexToken)
            putSecure(it, PLEX_SERVER_URL, export.plexServerUrl)
            putSecure(it, PLEX_CLIENT_IDENTIFIER, export.plexClientIdentifier)
        }
        // A triggersJson string that does not decode throws only after both stores have already
        // been written.
        export.triggersJson?.let {
            triggerRepository.replaceAllTriggers(LauncherJson.json.decodeFromString(triggerListSerializer, it))
        }
    }

    // ── Encryption ──
    // AES-GCM with a key generated once and kept in the no-backup files dir, so a restored backup
    // never carries the key along with the ciphertext.
    private val secretKey: SecretKey by lazy {
        // The file's bytes are used directly as the raw AES key, so a 32-byte file gives a 256-bit
        // key.
        val file = File(appContext.noBackupFilesDir, KEY_FILE)
        if (file.exists()) {
            SecretKeySpec(file.readBytes(), KEY_ALGORITHM)
        } else {
            // A missing file means a new key, and values encrypted under an earlier key then fail
            // to decrypt and read as unset. The lazy delegate's default locking lets only one
            // thread create the key within a process.
            KeyGenerator.getInstance(KEY_ALGORITHM).apply { init(256) }.generateKey()
                .also { file.writeBytes(it.encoded) }
        }
    }

    private fun putSecure(prefs: MutablePreferences, name: String, value: String?) {
        // The name is used as it stands as the key in the secure store, which is also how
        // secureValues maps it back.
        val key = stringPreferencesKey(name)
        if (value == null) prefs.remove(key) else prefs[key] = encrypt(value)
    }

    private fun encrypt(value: String): String {
        // In encrypt mode with no parameters, the provider picks a random IV, which is then read
        // back from cipher.iv.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The stored layout is the IV followed by the ciphertext, with the 16-byte GCM tag at its
        // end. For "abc": 3 bytes become 19 with the tag, the combined array is 12 + 19 = 31
        // bytes, and the Base64 text is 44 characters.
        val combined = ByteBuffer.allocate(cipher.iv.size + encrypted.size).put(cipher.iv).put(encrypted).array()
        // NO_WRAP keeps the Base64 on one line and matches the flag decryptOrNull decodes with.
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decryptOrNull(value: String): String? = runCatching {
        val decoded = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_SIZE bytes are taken as the IV, and 128 is the tag length in bits, both
        // matching what encrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, decoded, 0, IV_SIZE))
        // doFinal checks the tag over the remaining bytes. A wrong key, altered text or input
        // shorter than the IV throws, and runCatching turns each of these into null.
        String(cipher.doFinal(decoded, IV_SIZE, decoded.size - IV_SIZE), Charsets.UTF_8)
    }.getOrNull()

    private companion object {
        // These names are the keys inside the encrypted store. Changing one leaves the value saved
        // under the old name unread.
        const val MQTT_USERNAME = "mqttUsername"
        const val MQTT_PASSWORD = "mqttPassword"
        const val PLEX_TOKEN = "plexToken"
        const val PLEX_SERVER_URL = "plexServerUrl"
        const val PLEX_CLIENT_IDENTIFIER = "plexClientIdentifier"
        const val FANART_API_KEY = "fanartApiKey"
        const val DEFAULT_PLEX_SERVER_URL = "https://media-server.example:443"

        // Renaming the file makes the next start generate a new key, so every stored encrypted
        // value then reads as unset.
        const val KEY_FILE = "settings_secret.key"
        const val KEY_ALGORITHM = "AES"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        // This must equal the IV length the GCM cipher generates in encrypt, because decryptOrNull
        // splits every stored value at this offset.
        const val IV_SIZE = 12

        // One serializer serves both export and import, so triggers round-trip in the same JSON
        // shape.
        val triggerListSerializer = ListSerializer(Trigger.serializer())
    }
}
