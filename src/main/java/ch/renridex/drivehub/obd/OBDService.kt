/*
 * A foreground service keeps the OBD telemetry pipeline running. On creation it takes a partial
 * wake lock, posts an ongoing notification and launches coroutines in its lifecycle scope that
 * react to settings and repository flows. Changes to the source type or device address, and
 * explicit refresh requests, all end in initializeDataSource, which runs switches one at a time
 * and skips a source that already matches. Each OBD data emission is flattened into a keyed map
 * and published over MQTT while connected. onDestroy disconnects MQTT, stops the active source and
 * releases the wake lock.
 */
package ch.renridex.drivehub.obd

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.R
import ch.renridex.drivehub.obd.model.BluetoothObdDataSource
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.obd.model.TestModeTelemetryDataSource
import ch.renridex.drivehub.obd.util.ObdLog

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OBDService : LifecycleService() {

    /**
     * Each dependency is fetched lazily from the application container on first use, after the
     * service is attached, so the application must be a DriveHubApplication.
     */
    private val repository by lazy { (application as DriveHubApplication).container.telemetryRepository }
    private val settings by lazy { (application as DriveHubApplication).container.settingsRepository }
    private val mqttManager by lazy { (application as DriveHubApplication).container.mqttManager }
    private val obdRepository by lazy { (application as DriveHubApplication).container.obdRepository }
    private val tripLogRecorder by lazy { (application as DriveHubApplication).container.tripLogRecorder }
    private val systemStatusRepository by lazy { (application as DriveHubApplication).container.systemStatusRepository }

    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        const val CHANNEL_ID = "obd_service_channel"
        const val NOTIFICATION_ID = 2001

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onCreate does. Any exception thrown here is only logged, so callers get no sign that the
         * start failed.
         */
        fun start(context: Context) {
            val intent = Intent(context, OBDService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                ObdLog.e("Failed to start OBDService: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OBDService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        ObdLog.d("OBDService: Creating...")
        acquireWakeLock()
        createNotificationChannel()

        // On Q and later the typed overload declares connected-device and location use. If that
        // call throws, the untyped overload is retried so the service still reaches the foreground
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(
                    NOTIFICATION_ID,
                    createNotification(ConnectionStatus.DISCONNECTED),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } catch (e: Exception) {
                ObdLog.e("Failed to startForeground: ${e.message}")
                startForeground(NOTIFICATION_ID, createNotification(ConnectionStatus.DISCONNECTED))
            }
        } else {
            startForeground(NOTIFICATION_ID, createNotification(ConnectionStatus.DISCONNECTED))
        }

        lifecycleScope.launch {
            repository.connectionStatus.collect { status ->
                updateNotification(status)
            }
        }

        lifecycleScope.launch {
            // The emitted item is ignored; handleMqttPublish reads the current value of obdData
            // itself.
            obdRepository.obdData.collect {
                handleMqttPublish()
            }
        }

        lifecycleScope.launch {
            settings.mqttEnabled.collect { enabled ->
                if (enabled) mqttManager.connect() else mqttManager.disconnect()
            }
        }

        lifecycleScope.launch {
            settings.tripLogEnabled.collect { enabled ->
                if (enabled) {
                    tripLogRecorder.start()
                } else {
                    // Disabling clears the recording flag right away instead of waiting for
                    // isRecording to report the stop.
                    tripLogRecorder.stop()
                    systemStatusRepository.setTripLogRecording(false)
                }
            }
        }
        lifecycleScope.launch {
            tripLogRecorder.isRecording.collect { recording ->
                systemStatusRepository.setTripLogRecording(recording)
            }
        }
        lifecycleScope.launch {
            // Only a true value acts. It reads tripLogEnabled once and skips start when a
            // recording is already running, so no second recording is started.
            settings.tripLogAutoStart.collect { autoStart ->
                if (!autoStart) return@collect
                val enabled = settings.tripLogEnabled.first()
                if (enabled && !tripLogRecorder.isRecording.value) {
                    tripLogRecorder.start()
                }
            }
        }

        lifecycleScope.launch {
            mqttManager.connectRequests.collect {
                mqttManager.connect()
            }
        }

        lifecycleScope.launch {
            obdRepository.refreshRequests.collect {
                ObdLog.d("OBDService: refresh requested, reinitializing data source")
                initializeDataSource()
            }
        }

        // Re-initialize data source if settings change
        lifecycleScope.launch {
            // If these settings flows emit their current value on collection, each one triggers an
            // initialization at startup. The mutex and the active-source check in
            // initializeDataSource absorb the repeats.
            settings.obdDataSource.collect {
                initializeDataSource()
            }
        }
        lifecycleScope.launch {
            settings.obdDeviceAddress.collect {
                initializeDataSource()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        ObdLog.d("OBDService: onStartCommand")

        lifecycleScope.launch {
            // The setting is read once per start command. When it is off, the service stops itself
            // before any source or MQTT connection is set up.
            val enabled = settings.externalServicesEnabled.first()
            if (!enabled) {
                ObdLog.d("OBDService: External services disabled, stopping service")
                stopSelf()
                return@launch
            }

            initializeDataSource()
            mqttManager.connect()
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        return START_STICKY
    }

    /**
     * Several collectors can call initializeDataSource at nearly the same time. This lock makes
     * each check-and-replace run alone, so two sources are never built in parallel.
     */
    private val initMutex = Mutex()

    fun initializeDataSource() {
        lifecycleScope.launch {
            initMutex.withLock {
                // If the setting does not arrive within 2000 ms, the type falls back to
                // "bluetooth".
                val type = withTimeoutOrNull(2000) {
                    settings.obdDataSource.first()
                } ?: "bluetooth" // Default to bluetooth if timeout

                val currentSource = repository.activeSource

                // DEBOUNCE: If we are already running the correct mode, don't restart!
                if (type == "bluetooth" && currentSource is BluetoothObdDataSource && currentSource.isActive) {
                    return@withLock
                }
                if (type == "test" && currentSource is TestModeTelemetryDataSource && currentSource.isActive) {
                    return@withLock
                }

                ObdLog.d("OBDService: Switching Data Source to $type")

                // Any type other than "bluetooth" or "test" also gets a Bluetooth source.
                val newSource = when (type) {
                    "bluetooth" -> BluetoothObdDataSource(this@OBDService, repository, settings)
                    "test" -> TestModeTelemetryDataSource(repository)
                    else -> BluetoothObdDataSource(this@OBDService, repository, settings)
                }
                repository.setDataSource(newSource)
            }
        }
    }

    private fun handleMqttPublish() {
        // While disconnected, the snapshot is dropped rather than queued.
        if (!mqttManager.isConnected) return
        
        // Map OBDParameters to Telemetry payload
        val data = obdRepository.obdData.value
        val telemetryMap = mutableMapOf<String, Any>()
        
        data.parameters.forEach { (pid, value) ->
            // Known parameters get fixed keys
            val key = when (OBDParameter.entries.find { it.pid == pid }) {
                OBDParameter.ENGINE_RPM -> "rpm"
                OBDParameter.SPEED -> "speed"
                OBDParameter.COOLANT_TEMP -> "coolant"
                OBDParameter.OIL_TEMP -> "oil_temp"
                OBDParameter.THROTTLE_POS -> "throttle"
                OBDParameter.ENGINE_LOAD -> "load"
                OBDParameter.VOLTAGE -> "voltage"
                OBDParameter.GEAR -> "gear"
                OBDParameter.MAP -> "map"
                OBDParameter.BOOST -> "boost"
                OBDParameter.FUEL_LEVEL -> "fuel_level"
                else -> (OBDParameter.entries.find { it.pid == pid }?.displayName ?: pid).lowercase().replace(" ", "_")
            }
            telemetryMap[key] = value.value
        }
        
        mqttManager.publishTelemetry(telemetryMap)
    }

    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // acquire() is called without a timeout, so the lock is held until onDestroy releases
            // it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriveHub:ObdWakeLock")
            wakeLock?.acquire()
        } catch (e: Exception) {
            // Proceed without a wake lock
        }
    }

    private fun createNotification(status: ConnectionStatus): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is combined with request code 0, so every rebuilt notification reuses the
        // same PendingIntent to open MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DriveHub OBD Active")
            .setContentText("Status: ${status.name}")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting with the same NOTIFICATION_ID replaces the foreground notification instead of adding
     * a new one.
     */
    fun updateNotification(status: ConnectionStatus) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification(status))
    }

    private fun createNotificationChannel() {
        // The channel must exist before startForeground posts the notification in onCreate.
        // IMPORTANCE_LOW shows it without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "OBD Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        ObdLog.d("OBDService: Destroying...")
        mqttManager.disconnect()
        (application as DriveHubApplication).container.applicationScope.launch {
            repository.activeSource?.stop()
        }
        wakeLock?.release()
        super.onDestroy()
    }
}
