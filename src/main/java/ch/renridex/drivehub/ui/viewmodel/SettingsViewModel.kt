/*
 * Backs the settings screen by keeping one `SettingsUiState` in a `StateFlow` that the UI
 * observes. At construction it reads system facts once, loads layout-auth and radio data, and
 * starts a long-running `combine` over dozens of stored settings plus live connection, log and
 * entitlement flows; each emission rebuilds the state with the latest value of every input. Most
 * setter methods only write to `SettingsRepository`, so their effect on `uiState` depends on the
 * matching repository flow emitting again through that collector, while text-field setters also
 * update the state at once. Bluetooth scanning shares the `deviceReceiver` and
 * `isReceiverRegistered` between `startDiscovery`, `stopDiscovery` and `onCleared`, and several
 * actions first check Pro entitlement.
 */
package ch.renridex.drivehub.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.data.remote.LayoutApiResult
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.data.sync.SyncManager
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.obd.OBDService
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.obd.model.TelemetryRepository
import ch.renridex.drivehub.voice.VoiceCommand
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application,
    private val settingsRepository: SettingsRepository,
    private val telemetryRepository: TelemetryRepository,
    private val syncManager: SyncManager,
    private val entitlementManager: EntitlementManager
) : AndroidViewModel(application) {

    /**
     * The cast requires the running Application to be a `DriveHubApplication`; any other type
     * throws `ClassCastException` while the ViewModel is being built. The container supplies the
     * auth, radio, MQTT, log, weather and media-command collaborators used below.
     */
    private val container = (application as DriveHubApplication).container


    /**
     * Single source of screen state, written by the init collector, the Bluetooth receiver,
     * `refreshSystemInfo` and the setters. Writes use either `value = copy(...)` or `update { }`,
     * which retries its lambda until a compare-and-set succeeds.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Holds pairs loaded once in init from `radioRepository.getAvailableLists()`. Observers see an
     * empty list until that call returns.
     */
    private val _radioCountries = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val radioCountries: StateFlow<List<Pair<String, String>>> = _radioCountries.asStateFlow()

    private val bluetoothManager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter is nullable, for example on hardware without Bluetooth, which is why every
     * discovery and bonded-device path checks it for null first.
     */
    private val bluetoothAdapter = bluetoothManager.adapter

    /**
     * Set to true only after `registerReceiver` succeeds and back to false only after
     * `unregisterReceiver` succeeds. `stopDiscovery` therefore never unregisters a receiver that
     * was never registered.
     */
    private var isReceiverRegistered = false

    /**
     * Listens for discovery broadcasts. It appends each newly found device to `discoveredDevices`
     * and clears `isScanning` when the adapter reports that discovery has finished.
     */
    private val deviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Any failure while reading the parcelable extra becomes null, so a malformed
                    // broadcast is ignored rather than crashing the receiver.
                    val device = try {
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    } catch (e: Exception) {
                        null
                    }
                    device?.let {
                        val currentList = _uiState.value.discoveredDevices
                        // Devices are de-duplicated by hardware address, and the list keeps
                        // discovery order. If address AA is already listed, a second
                        // `ACTION_FOUND` for AA (for example with a newly resolved name) is
                        // dropped and the first entry stays.
                        if (currentList.none { device -> device.address == it.address }) {
                            _uiState.value = _uiState.value.copy(
                                discoveredDevices = currentList + it
                            )
                        }
                    }
                }
                // Only the scanning flag is reset here. The receiver stays registered until
                // `stopDiscovery` unregisters it.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    _uiState.value = _uiState.value.copy(isScanning = false)
                }
            }
        }
    }

    /**
     * `refreshSystemInfo` runs synchronously first. The three launches that follow are independent
     * coroutines with no ordering between them.
     */
    init {
        refreshSystemInfo()
        viewModelScope.launch {
            // Registration is inferred locally from whether an access token is stored; no server
            // call is made here.
            val deviceId = container.layoutAuthRepository.getDeviceId()
            val hasToken = container.layoutAuthRepository.getAccessToken() != null
            _uiState.update {
                it.copy(
                    layoutDeviceId = deviceId,
                    layoutDeviceRegistered = hasToken
                )
            }
        }
        viewModelScope.launch { _radioCountries.value = container.radioRepository.getAvailableLists() }
        // The `collect()` at the end only drives the flow, because the transform writes `_uiState`
        // as a side effect. The collection lasts as long as `viewModelScope`. `combine` emits only
        // after every input has emitted at least once, so until then these fields keep the
        // `SettingsUiState` defaults. After that, an emission from any single input rebuilds every
        // field, including text fields the setters had already updated locally.
        viewModelScope.launch {
            // The inputs have mixed types, so the transform receives them as an array of `Any?`
            // and casts each one by position. Every index must match its position in this argument
            // list: inserting a flow in the middle shifts all later indices and causes a
            // `ClassCastException` or a wrong field. The MQTT connected Boolean at index 21 is
            // mapped to `RUNNING` or `DISCONNECTED`, and a null debug entitlement mode at index 52
            // is shown as "Auto".
            combine(
                settingsRepository.snapToGrid,
                settingsRepository.immersiveStatus,
                settingsRepository.showWallpaper,
                settingsRepository.customWallpaperUri,
                settingsRepository.preferredMediaPlayer,
                settingsRepository.fanartApiKey,
                settingsRepository.editorToolbarScale,
                settingsRepository.editorBarOffsetX,
                settingsRepository.editorBarOffsetY,
                settingsRepository.obdDeviceAddress,
                settingsRepository.obdProtocol,
                settingsRepository.obdUpdateInterval,
                settingsRepository.obdAutoConnect,
                settingsRepository.obdDataSource,
                telemetryRepository.connectionStatus,
                settingsRepository.mqttEnabled,
                settingsRepository.mqttHost,
                settingsRepository.mqttPort,
                settingsRepository.mqttUsername,
                settingsRepository.mqttPassword,
                settingsRepository.mqttVehicleId,
                container.mqttManager.isConnectedFlow,
                settingsRepository.weatherManualLocation,
                settingsRepository.lightMode,
                settingsRepository.loggingEnabled,
                settingsRepository.verboseLogging,
                settingsRepository.externalServicesEnabled,
                settingsRepository.remoteMode,
                settingsRepository.useInternalVoice,
                settingsRepository.externalVoiceMode,
                settingsRepository.voiceRecognitionMode,
                settingsRepository.voiceAutoReturnHome,
                settingsRepository.homeAddress,
                settingsRepository.workAddress,
                container.logManager.totalLogged,
                container.logManager.totalSent,
                container.logManager.queueSize,
                settingsRepository.autoplayLastSource,
                settingsRepository.sdvcEnabled,
                settingsRepository.sdvcStrength,
                settingsRepository.sdvcMaxGain,
                settingsRepository.sdvcUseCanSpeed,
                settingsRepository.sdvcStaleTimeoutMs,
                settingsRepository.layoutServerUrl,
                settingsRepository.canbusDiagnosticsEnabled,
                settingsRepository.hideEditButton,
                settingsRepository.editButtonPosition,
                settingsRepository.editButtonPaddingH,
                settingsRepository.editButtonPaddingV,
                settingsRepository.editorHandleMode,
                settingsRepository.radioCountry,
                entitlementManager.isPro(),
                settingsRepository.debugEntitlementMode
            ) { args ->
                _uiState.value = _uiState.value.copy(
                    snapToGrid = args[0] as Boolean,
                    immersiveStatus = args[1] as Boolean,
                    showWallpaper = args[2] as Boolean,
                    customWallpaperUri = args[3] as String?,
                    preferredMediaPlayer = args[4] as String?,
                    fanartApiKey = args[5] as String?,
                    editorToolbarScale = args[6] as Float,
                    editorBarOffsetX = args[7] as Float,
                    editorBarOffsetY = args[8] as Float,
                    obdDeviceAddress = args[9] as String?,
                    obdProtocol = args[10] as String,
                    obdUpdateInterval = args[11] as Long,
                    obdAutoConnect = args[12] as Boolean,
                    obdDataSource = args[13] as String,
                    connectionStatus = args[14] as ConnectionStatus,
                    mqttEnabled = args[15] as Boolean,
                    mqttHost = args[16] as String,
                    mqttPort = args[17] as String,
                    mqttUsername = args[18] as String,
                    mqttPassword = args[19] as String,
                    mqttVehicleId = args[20] as String,
                    mqttConnectionStatus = if (args[21] as Boolean) ConnectionStatus.RUNNING else ConnectionStatus.DISCONNECTED,
                    weatherManualLocation = args[22] as String,
                    lightMode = args[23] as String,
                    loggingEnabled = args[24] as Boolean,
                    verboseLogging = args[25] as Boolean,
                    externalServicesEnabled = args[26] as Boolean,
                    remoteMode = args[27] as Boolean,
                    useInternalVoice = args[28] as Boolean,
                    externalVoiceMode = args[29] as String,
                    voiceRecognitionMode = args[30] as String,
                    voiceAutoReturnHome = args[31] as Boolean,
                    voiceHomeAddress = args[32] as String?,
                    voiceWorkAddress = args[33] as String?,
                    totalLogged = args[34] as Long,
                    totalSent = args[35] as Long,
                    queueSize = args[36] as Int,
                    autoplayLastSource = args[37] as Boolean,
                    sdvcEnabled = args[38] as Boolean,
                    sdvcStrength = args[39] as Float,
                    sdvcMaxGain = args[40] as Int,
                    sdvcUseCanSpeed = args[41] as Boolean,
                    sdvcStaleTimeoutMs = args[42] as Long,
                    layoutServerUrl = args[43] as String,
                    canbusDiagnosticsEnabled = args[44] as Boolean,
                    hideEditButton = args[45] as Boolean,
                    editButtonPosition = args[46] as String,
                    editButtonPaddingH = args[47] as Int,
                    editButtonPaddingV = args[48] as Int,
                    editorHandleMode = args[49] as String,
                    radioCountry = args[50] as String,
                    isPro = args[51] as Boolean,
                    debugEntitlementMode = args[52] as String? ?: "Auto"
                )
            }.collect()
        }
    }

    /**
     * Reads four system facts synchronously and writes them in one state copy. It is public so the
     * screen can call it again to pick up permission, listener or pairing changes made outside the
     * app.
     */
    fun refreshSystemInfo() {
        // True only when this app's own package name appears among the enabled notification
        // listener packages.
        val hasListener = NotificationManagerCompat.getEnabledListenerPackages(getApplication())
            .contains(getApplication<Application>().packageName)

        // Either fine or coarse location is enough. For example, coarse granted and fine denied
        // still gives true.
        val hasLocation = androidx.core.content.ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                          androidx.core.content.ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED

        val pm = getApplication<android.app.Application>().packageManager
        val mainIntent = android.content.Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // The query asks for activities declaring both `MAIN` and `LAUNCHER`, with flags 0. Any
        // exception yields an empty player list instead of failing the refresh.
        val resolveInfos = try {
            pm.queryIntentActivities(mainIntent, 0)
        } catch (e: Exception) {
            emptyList()
        }
        // Builds pairs of package name and label. `distinctBy` keeps the first entry per package
        // when an app has several launcher activities, and the sort ignores case. For example,
        // ("b", "zeta") and ("a", "Alpha") sort as Alpha then zeta.
        val launcherApps = resolveInfos.map {
            it.activityInfo.packageName to it.loadLabel(pm).toString()
        }.distinctBy { it.first }.sortedBy { it.second.lowercase() }

        val bonded = try {
            // Below API 31, bonded devices can be read without a runtime permission. From API 31
            // on, `BLUETOOTH_CONNECT` must be granted, or the list is empty. A null adapter or any
            // thrown exception also produces an empty list.
            if (Build.VERSION.SDK_INT < 31 || 
                ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        _uiState.value = _uiState.value.copy(
            pairedDevices = bonded,
            isNotificationListenerEnabled = hasListener,
            isLocationPermissionGranted = hasLocation,
            availableMediaPlayers = launcherApps
        )
    }

    /**
     * Judges success by comparing the weather's `lastUpdated` before the refresh with its value
     * after a fixed 1.5 s wait. For example, a baseline of 1000 that still reads 1000 at that
     * moment, or weather that is null, shows "Weather update failed". The outcome is decided only
     * at that check.
     */
    fun forceWeatherRefresh() {
        viewModelScope.launch {
            // When there is no weather yet the baseline is 0, so any non-null result with a
            // non-zero timestamp counts as updated.
            val lastUpdate = container.weatherManager.weather.value?.lastUpdated ?: 0L
            _uiState.update { it.copy(isRefreshingWeather = true, weatherRefreshMessage = "Refreshing weather...") }
            container.weatherManager.refreshWeather()
            
            delay(1500)
            
            val newWeather = container.weatherManager.weather.value
            val success = newWeather != null && newWeather.lastUpdated != lastUpdate
            
            _uiState.update {
                it.copy(
                    isRefreshingWeather = false,
                    weatherRefreshMessage = if (success) "Weather updated" else "Weather update failed"
                )
            }
            
            // A second call within this window sets its own message, and the earlier coroutine's
            // clear may then remove it early.
            delay(3000) // Wait for a bit before clearing
            _uiState.update { it.copy(weatherRefreshMessage = null) }
        }
    }

    /**
     * Typical setter: the write runs in `viewModelScope`, and `uiState` changes only when the
     * repository's flow emits the new value through the init collector.
     */
    fun setSnapToGrid(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setSnapToGrid(enabled)
        }
    }

    fun setImmersiveStatus(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setImmersiveStatus(enabled)
        }
    }

    fun setShowWallpaper(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setShowWallpaper(enabled)
        }
    }

    fun setCustomWallpaperUri(uri: String?) {
        viewModelScope.launch {
            settingsRepository.setCustomWallpaperUri(uri)
        }
    }

    fun setPreferredMediaPlayer(packageName: String?) {
        viewModelScope.launch {
            settingsRepository.setPreferredMediaPlayer(packageName)
        }
    }

    fun setFanartApiKey(key: String?) {
        // The state is updated before persisting, so the field shows each edit without waiting for
        // a repository round trip. The MQTT text setters and `setWeatherManualLocation` follow the
        // same pattern.
        _uiState.update { it.copy(fanartApiKey = key) }
        viewModelScope.launch {
            settingsRepository.setFanartApiKey(key)
        }
    }

    fun setEditorToolbarScale(scale: Float) {
        viewModelScope.launch {
            settingsRepository.setEditorToolbarScale(scale)
        }
    }

    fun setEditorBarOffset(offsetX: Float, offsetY: Float) {
        viewModelScope.launch {
            // Both offsets are persisted in a single call rather than as two separate writes.
            settingsRepository.setEditorBarOffset(offsetX, offsetY)
        }
    }

    fun setEditorHandleMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setEditorHandleMode(mode)
        }
    }

    /**
     * Returns silently, leaving `isScanning` unchanged, when there is no adapter, Bluetooth is
     * off, or on API 31 and above `BLUETOOTH_SCAN` is not granted. The lint suppression relies on
     * these manual checks.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                getApplication(),
                android.Manifest.permission.BLUETOOTH_SCAN
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!hasPermission) return
        }

        // Clears the previous results so each scan starts fresh. `isScanning` is set before the
        // attempt so that the catch below can reset it.
        _uiState.value = _uiState.value.copy(isScanning = true, discoveredDevices = emptyList())

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        // Registration happens before discovery starts so no early `ACTION_FOUND` is missed. If
        // `startDiscovery` throws after a successful registration, the flag is already true, so
        // `stopDiscovery` will still unregister the receiver.
        try {
            getApplication<Application>().registerReceiver(deviceReceiver, filter)
            isReceiverRegistered = true
            bluetoothAdapter.startDiscovery()
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(isScanning = false)
        }
    }

    @SuppressLint("MissingPermission")
    fun stopDiscovery() {
        // All of the cleanup sits inside the non-null adapter branch. Cancelling is attempted only
        // while discovery is running and, from API 31, only with `BLUETOOTH_SCAN`; errors are
        // swallowed so that the state reset and unregistering below still run.
        bluetoothAdapter?.let { adapter ->
            try {
                if (adapter.isDiscovering) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        androidx.core.content.ContextCompat.checkSelfPermission(
                            getApplication(),
                            android.Manifest.permission.BLUETOOTH_SCAN
                        ) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        adapter.cancelDiscovery()
                    }
                }
            } catch (e: Exception) { }
            _uiState.value = _uiState.value.copy(isScanning = false)
            // Unregistering a receiver that is not registered throws `IllegalArgumentException`.
            // The flag prevents a second attempt, for example when `selectDevice` has already
            // stopped discovery and `onCleared` later calls `stopDiscovery` again.
            if (isReceiverRegistered) {
                try {
                    getApplication<Application>().unregisterReceiver(deviceReceiver)
                    isReceiverRegistered = false
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Persists the address, then sets the data source to "bluetooth", then ends scanning, in that
     * order within one coroutine.
     */
    fun selectDevice(device: BluetoothDevice) {
        viewModelScope.launch {
            settingsRepository.setObdDeviceAddress(device.address)
            settingsRepository.setObdDataSource("bluetooth")
            stopDiscovery()
        }
    }

    fun setObdDataSource(source: String) {
        viewModelScope.launch {
            settingsRepository.setObdDataSource(source)
            // Only the "test" source also starts `OBDService`. Every other source is just
            // persisted.
            if (source == "test") {
                OBDService.start(getApplication())
            }
        }
    }

    fun setObdProtocol(protocol: String) {
        viewModelScope.launch {
            settingsRepository.setObdProtocol(protocol)
        }
    }

    fun setMqttEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Enabling reads the current Pro value once through `first()`, and a non-Pro request
            // is silently dropped. Disabling is always written, whatever the entitlement.
            if (enabled && !entitlementManager.isPro().first()) return@launch
            settingsRepository.setMqttEnabled(enabled)
        }
    }

    fun setMqttHost(host: String) {
        _uiState.update { it.copy(mqttHost = host) }
        viewModelScope.launch {
            settingsRepository.setMqttHost(host)
        }
    }

    fun setMqttPort(port: String) {
        _uiState.update { it.copy(mqttPort = port) }
        viewModelScope.launch {
            settingsRepository.setMqttPort(port)
        }
    }

    fun setMqttUsername(user: String) {
        _uiState.update { it.copy(mqttUsername = user) }
        viewModelScope.launch {
            settingsRepository.setMqttUsername(user)
        }
    }

    fun setMqttPassword(pass: String) {
        _uiState.update { it.copy(mqttPassword = pass) }
        viewModelScope.launch {
            settingsRepository.setMqttPassword(pass)
        }
    }

    fun setMqttVehicleId(id: String) {
        _uiState.update { it.copy(mqttVehicleId = id) }
        viewModelScope.launch {
            settingsRepository.setMqttVehicleId(id)
        }
    }

    /**
     * `mqttFocusedField` holds the focused field's name. Any blur clears it, whichever field loses
     * focus, and then tries to connect.
     */
    fun onMqttFieldFocusChanged(field: String, isFocused: Boolean) {
        _uiState.update { it.copy(mqttFocusedField = if (isFocused) field else null) }
        if (!isFocused) {
            checkMqttConnection()
        }
    }

    /**
     * Connects only when MQTT is enabled, all five text fields are non-blank, and no MQTT field is
     * focused. For example, a blank port or an unfocused username does nothing. The check reads a
     * single state snapshot and does not validate the port's format.
     */
    fun checkMqttConnection() {
        val state = _uiState.value
        if (state.mqttEnabled && 
            state.mqttHost.isNotBlank() && 
            state.mqttPort.isNotBlank() && 
            state.mqttUsername.isNotBlank() && 
            state.mqttPassword.isNotBlank() && 
            state.mqttVehicleId.isNotBlank() && 
            state.mqttFocusedField == null) {
            viewModelScope.launch {
                container.mqttManager.requestConnect()
            }
        }
    }

    fun setWeatherManualLocation(location: String) {
        _uiState.update { it.copy(weatherManualLocation = location) }
        viewModelScope.launch {
            settingsRepository.setWeatherManualLocation(location)
        }
    }

    fun setLightMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setLightMode(mode)
        }
    }

    fun setLoggingEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setLoggingEnabled(enabled)
        }
    }

    fun setVerboseLogging(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setVerboseLogging(enabled)
        }
    }

    /**
     * The setting is written first, and then `OBDService` is stopped when disabling or started
     * when enabling.
     */
    fun setExternalServicesEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setExternalServicesEnabled(enabled)
            if (!enabled) {
                 OBDService.stop(getApplication())
            } else {
                 OBDService.start(getApplication())
            }
        }
    }

    fun setRemoteMode(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setRemoteMode(enabled)
        }
    }

    /**
     * Sends the pairing code with `Build.MODEL`, or "Android Headunit" when the model is blank.
     * Only `Success` sets `layoutDeviceRegistered` to true; every other outcome changes only the
     * message.
     */
    fun registerLayoutDevice(pairingCode: String) {
        viewModelScope.launch {
            val model = Build.MODEL.ifBlank { "Android Headunit" }
            when (val result = container.layoutAuthRepository.register(pairingCode, model)) {
                is LayoutApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            layoutDeviceRegistered = true,
                            layoutAuthMessage = "Device registered successfully"
                        )
                    }
                }
                LayoutApiResult.Unauthorized -> {
                    _uiState.update { it.copy(layoutAuthMessage = "Pairing code rejected") }
                }
                is LayoutApiResult.Error -> {
                    _uiState.update { it.copy(layoutAuthMessage = "Registration failed: ${result.message}") }
                }
                is LayoutApiResult.Exception -> {
                    // An exception without a message is reported as "network error".
                    val message = result.e.message ?: "network error"
                    _uiState.update { it.copy(layoutAuthMessage = "Registration failed: $message") }
                }
                else -> {
                    // Covers any other `LayoutApiResult` variants with a generic failure message.
                    _uiState.update { it.copy(layoutAuthMessage = "Registration failed") }
                }
            }
        }
    }

    fun clearLayoutDeviceRegistration() {
        viewModelScope.launch {
            // Local registration is cleared before the state update, so layoutDeviceRegistered
            // becomes false only after clear() returns.
            container.layoutAuthRepository.clear()
            _uiState.update {
                it.copy(
                    layoutDeviceRegistered = false,
                    layoutAuthMessage = "Device registration cleared"
                )
            }
        }
    }

    fun setUseInternalVoice(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setUseInternalVoice(enabled)
        }
    }

    fun setExternalVoiceMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setExternalVoiceMode(mode)
        }
    }

    fun setAutoplayLastSource(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setAutoplayLastSource(enabled)
        }
    }

    fun setSdvcEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setSdvcEnabled(enabled) }
    }

    fun setSdvcStrength(strength: Float) {
        viewModelScope.launch { settingsRepository.setSdvcStrength(strength) }
    }

    fun setSdvcMaxGain(maxGain: Int) {
        viewModelScope.launch { settingsRepository.setSdvcMaxGain(maxGain) }
    }

    fun setSdvcUseCanSpeed(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setSdvcUseCanSpeed(enabled) }
    }

    fun setSdvcStaleTimeoutMs(timeoutMs: Long) {
        viewModelScope.launch { settingsRepository.setSdvcStaleTimeoutMs(timeoutMs) }
    }

    fun setCanbusDiagnosticsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Uses the same gate as `setMqttEnabled`: turning diagnostics on requires Pro at the
            // moment of the call, while turning them off is always allowed.
            if (enabled && !entitlementManager.isPro().first()) return@launch
            settingsRepository.setCanbusDiagnosticsEnabled(enabled)
        }
    }

    fun setHideEditButton(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setHideEditButton(enabled)
        }
    }

    fun setEditButtonPosition(position: String) {
        viewModelScope.launch {
            settingsRepository.setEditButtonPosition(position)
        }
    }

    fun setEditButtonPadding(horizontal: Int, vertical: Int) {
        viewModelScope.launch {
            settingsRepository.setEditButtonPadding(horizontal, vertical)
        }
    }

    fun setRadioCountry(country: String) {
        viewModelScope.launch {
            settingsRepository.setRadioCountry(country)
        }
    }

    /**
     * Null is passed through to the repository; the combined state shows a null mode as "Auto".
     */
    fun setDebugEntitlementMode(mode: String?) {
        viewModelScope.launch {
            settingsRepository.setDebugEntitlementMode(mode)
        }
    }

    fun setLayoutServerUrl(url: String) {
        viewModelScope.launch {
            settingsRepository.setLayoutServerUrl(url)
        }
    }

    fun setVoiceRecognitionMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setVoiceRecognitionMode(mode)
        }
    }

    fun setVoiceAutoReturnHome(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setVoiceAutoReturnHome(enabled)
        }
    }

    fun setVoiceHomeAddress(address: String?) {
        viewModelScope.launch {
            settingsRepository.setHomeAddress(address)
        }
    }

    fun setVoiceWorkAddress(address: String?) {
        viewModelScope.launch {
            settingsRepository.setWorkAddress(address)
        }
    }

    /**
     * Runs synchronously on the caller's thread. The log counters shown on screen come from the
     * combine inputs at indices 34 to 36.
     */
    fun shareLogs() {
        container.logManager.shareLogs()
    }

    fun clearLogs() {
        container.logManager.clearLogs()
    }

    /**
     * Simulates a voice intent for manual testing.
     */
    fun debugVoiceIntent(query: String, type: String = "YT_PLAY") {
        viewModelScope.launch {
            // Any type other than the four listed falls back to a search-and-play command. For
            // example, "FOO" with "jazz" becomes `PlaySearch("jazz")`.
            val command: VoiceCommand = when (type) {
                "YT_PLAY" -> VoiceCommand.PlaySearch(query)
                "YT_PLAYLIST" -> VoiceCommand.PlayPlaylist(query)
                "MAPS" -> VoiceCommand.Navigate(query)
                "CALL" -> VoiceCommand.Call(query)
                else -> VoiceCommand.PlaySearch(query)
            }
            container.mediaCommandExecutor.execute(command)
        }
    }

    fun pushSettingsToCar() {
        viewModelScope.launch {
            // Non-Pro users get no push and no message; entitlement is read once, at the time of
            // the call.
            if (!entitlementManager.isPro().first()) return@launch
            syncManager.pushSettings()
        }
    }

    /**
     * The receiver is registered on the application context, which outlives this ViewModel.
     * Stopping discovery here cancels any running scan and, when an adapter is present, removes
     * the receiver.
     */
    override fun onCleared() {
        super.onCleared()
        stopDiscovery()
    }
}
