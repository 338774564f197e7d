/*
 * Builds the app's shared object graph once from a context: a Room database with its migration
 * chain, repositories over its DAOs, remote API clients, and the managers that sit on top of them.
 * Kotlin runs property initializers from top to bottom, so every object is declared after
 * everything it is given. The init block then links the CAN bus manager back to the trigger
 * manager, registers and starts background components, and launches startup work. Data seeding and
 * layout restore run on a Default-dispatcher scope, while status bridges run on a Main-dispatcher
 * scope.
 */
package ch.renridex.drivehub.di

import android.app.ActivityManager
import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import ch.renridex.drivehub.canbus.CanbusDiagnosticReceiver
import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.data.local.AppDatabase
import ch.renridex.drivehub.data.local.MIGRATION_10_TO_11
import ch.renridex.drivehub.data.local.MIGRATION_11_TO_12
import ch.renridex.drivehub.data.local.MIGRATION_12_TO_13
import ch.renridex.drivehub.data.local.MIGRATION_13_TO_14
import ch.renridex.drivehub.data.local.MIGRATION_14_TO_15
import ch.renridex.drivehub.data.local.MIGRATION_15_TO_16
import ch.renridex.drivehub.data.local.MIGRATION_16_TO_17
import ch.renridex.drivehub.data.local.MIGRATION_17_TO_18
import ch.renridex.drivehub.data.local.MIGRATION_18_TO_19
import ch.renridex.drivehub.data.local.MIGRATION_19_TO_20
import ch.renridex.drivehub.data.local.MIGRATION_2_TO_3
import ch.renridex.drivehub.data.local.MIGRATION_3_TO_4
import ch.renridex.drivehub.data.local.MIGRATION_4_TO_5
import ch.renridex.drivehub.data.local.MIGRATION_5_TO_6
import ch.renridex.drivehub.data.local.MIGRATION_6_TO_7
import ch.renridex.drivehub.data.local.MIGRATION_7_TO_8
import ch.renridex.drivehub.data.local.MIGRATION_8_TO_9
import ch.renridex.drivehub.data.local.MIGRATION_9_TO_10
import ch.renridex.drivehub.data.remote.GroupTemplateApiClient
import ch.renridex.drivehub.data.remote.LayoutApiClient
import ch.renridex.drivehub.data.remote.LayoutAuthRepository
import ch.renridex.drivehub.data.remote.ProfileApiClient
import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.data.repository.GroupTemplateRepository
import ch.renridex.drivehub.data.repository.GroupTemplateSyncRepository
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.LayoutRepository
import ch.renridex.drivehub.data.repository.LyricsRepository
import ch.renridex.drivehub.data.repository.ProfileRepository
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.repository.TriggerRepository
import ch.renridex.drivehub.data.repository.TripLogRepository
import ch.renridex.drivehub.data.repository.TvRepository
import ch.renridex.drivehub.data.repository.VehicleProfileRepository
import ch.renridex.drivehub.data.repository.VideoRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.data.sync.SyncManager
import ch.renridex.drivehub.debug.CarSettingDebugger
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.billing.BillingManager
import ch.renridex.drivehub.entitlement.data.EntitlementCache
import ch.renridex.drivehub.media.MediaManager
import ch.renridex.drivehub.media.plex.PlexRepository
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.TripLogRecorder
import ch.renridex.drivehub.obd.model.TelemetryRepository
import ch.renridex.drivehub.obd.mqtt.MqttManager
import ch.renridex.drivehub.system.ElementOverlayManager
import ch.renridex.drivehub.system.LogManager
import ch.renridex.drivehub.system.RunningAppInfo
import ch.renridex.drivehub.system.SystemStatusManager
import ch.renridex.drivehub.system.SystemStatusRepository
import ch.renridex.drivehub.system.WeatherManager
import ch.renridex.drivehub.trigger.ActionExecutor
import ch.renridex.drivehub.trigger.TriggerManager
import ch.renridex.drivehub.voice.AndroidSpeechRecognizerEngine
import ch.renridex.drivehub.voice.MediaCommandExecutor
import ch.renridex.drivehub.voice.SpeechTranscriptionEngine
import ch.renridex.drivehub.voice.VoiceCommandManager
import ch.renridex.drivehub.widget.WidgetHostHolder
import ch.renridex.drivehub.data.remote.LayoutConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Only the application context is kept from the passed context, so holding the container does not
 * keep an Activity alive.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Main-dispatcher scope used only by the init block for the status bridges and the running-app
     * poll; its SupervisorJob keeps one failing collector from cancelling the other two.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** Application-lifetime scope for long-running background tasks.
     *  Uses [Dispatchers.Default]. */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Every single step from version 2 up to 20 is registered, so Room can chain them to upgrade a
     * database on any of those versions; a missing step would break that chain.
     */
    val databaseBuilder = Room.databaseBuilder(
        appContext,
        AppDatabase::class.java,
        "drivehub.db"
    ).addMigrations(
        MIGRATION_2_TO_3,
        MIGRATION_3_TO_4,
        MIGRATION_4_TO_5,
        MIGRATION_5_TO_6,
        MIGRATION_6_TO_7,
        MIGRATION_7_TO_8,
        MIGRATION_8_TO_9,
        MIGRATION_9_TO_10,
        MIGRATION_10_TO_11,
        MIGRATION_11_TO_12,
        MIGRATION_12_TO_13,
        MIGRATION_13_TO_14,
        MIGRATION_14_TO_15,
        MIGRATION_15_TO_16,
        MIGRATION_16_TO_17,
        MIGRATION_17_TO_18,
        MIGRATION_18_TO_19,
        MIGRATION_19_TO_20
    ).addCallback(object : RoomDatabase.Callback() {
        // Room calls this only when it recreates the database instead of migrating it, so any
        // stored data is gone by the time this logs.
        override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
            super.onDestructiveMigration(db)
            // logManager is declared further down but is read when the callback fires, not when
            // the object is created; it must be initialised before the database first opens.
            logManager.network("Room: destructive migration occurred", "ERROR")
        }
    })

    /**
     * build() does not open the database; Room opens it on first access, which is when migrations
     * and the callback above run.
     */
    val database: AppDatabase = databaseBuilder.build()
    val tvRepository = TvRepository(database.tvDao())
    val videoRepository = VideoRepository(database.videoDao())
    val colorProfileRepository = ColorProfileRepository(database.colorProfileDao())
    val vehicleProfileRepository = VehicleProfileRepository(database.vehicleProfileDao())
    /**
     * The trip-log and group-template DAOs are kept as public fields as well as passed to their
     * repositories, so other code can reach them directly.
     */
    val tripLogDao = database.tripLogDao()
    val tripLogEntryDao = database.tripLogEntryDao()
    val tripLogRepository = TripLogRepository(tripLogDao, tripLogEntryDao)
    val groupTemplateDao = database.groupTemplateDao()
    val groupTemplateRepository = GroupTemplateRepository(groupTemplateDao)
    val triggerRepository = TriggerRepository(database.triggerDao())
    /**
     * SettingsRepository takes the trigger and vehicle-profile repositories, so both must be
     * declared above it; a forward reference would read a field that is still null.
     */
    val settingsRepository = SettingsRepository(appContext, triggerRepository, vehicleProfileRepository)
    val radioRepository = RadioRepository(database.radioDao(), appContext.assets, settingsRepository, appContext)
    val launcherRepository = LauncherRepository(database.launcherDao(), appContext.assets, settingsRepository)
    val logManager = LogManager(appContext, settingsRepository, applicationScope)
    val entitlementCache = EntitlementCache(appContext)
    /**
     * BillingManager comes from getInstance rather than a constructor, and it is built before
     * entitlementManager, which needs it together with the cache.
     */
    val billingManager = BillingManager.getInstance(appContext, logManager)
    val entitlementManager = EntitlementManager(entitlementCache, billingManager, settingsRepository, logManager, applicationScope)
    /**
     * Private because it is only needed to be started in init.
     */
    private val carSettingDebugger = CarSettingDebugger(appContext.contentResolver, appContext)

    val plexRepository = PlexRepository(settingsRepository, logManager)
    val lyricsRepository = LyricsRepository(database.lyricsDao())
    val layoutApiClient = LayoutApiClient(
        settingsRepository = settingsRepository
    )
    /**
     * One LayoutAuthRepository is passed to the group-template sync, profile and layout
     * repositories, so all three share the same sign-in state.
     */
    val layoutAuthRepository = LayoutAuthRepository(
        context = appContext,
        apiClient = layoutApiClient
    )
    val groupTemplateApiClient = GroupTemplateApiClient(
        settingsRepository = settingsRepository
    )
    val groupTemplateSyncRepository = GroupTemplateSyncRepository(
        context = appContext,
        apiClient = groupTemplateApiClient,
        groupTemplateRepository = groupTemplateRepository,
        settingsRepository = settingsRepository,
        authRepository = layoutAuthRepository
    )
    val profileApiClient = ProfileApiClient(
        settingsRepository = settingsRepository
    )
    val profileRepository = ProfileRepository(
        context = appContext,
        apiClient = profileApiClient,
        vehicleProfileRepository = vehicleProfileRepository,
        colorProfileRepository = colorProfileRepository,
        settingsRepository = settingsRepository,
        authRepository = layoutAuthRepository
    )
    val layoutRepository = LayoutRepository(
        context = appContext,
        apiClient = layoutApiClient,
        launcherRepository = launcherRepository,
        settingsRepository = settingsRepository,
        authRepository = layoutAuthRepository
    )
    val widgetHostHolder = WidgetHostHolder(appContext)
    /**
     * One ObdRepository is shared by the CAN bus manager, telemetry, trip recording, overlays, the
     * action executor and the trigger manager, so they all see the same vehicle data.
     */
    val obdRepository = ObdRepository()
    val mqttManager = MqttManager.getInstance(appContext, settingsRepository, logManager)
    val canbusManager = CanbusManager(appContext, obdRepository, logManager)
    /**
     * Private because it is only registered with the context in init.
     */
    private val canbusDiagnosticReceiver = CanbusDiagnosticReceiver(logManager, mqttManager, applicationScope, settingsRepository)
    val mediaManager = MediaManager(
        context = appContext,
        fanartDao = database.fanartDao(),
        radioRepository = radioRepository,
        tvRepository = tvRepository,
        videoRepository = videoRepository,
        settingsRepository = settingsRepository,
        plexRepository = plexRepository,
        lyricsRepository = lyricsRepository,
        canbusManager = canbusManager,
        entitlementManager = entitlementManager
    )
    val telemetryRepository = TelemetryRepository(appContext, obdRepository, settingsRepository)
    /**
     * Receives applicationScope, so it can run its work for the life of the container.
     */
    val tripLogRecorder = TripLogRecorder(obdRepository, tripLogRepository, settingsRepository, applicationScope)
    val elementOverlayManager = ElementOverlayManager(
        context = appContext,
        launcherRepository = launcherRepository,
        obdRepository = obdRepository,
        telemetryRepository = telemetryRepository,
        colorProfileRepository = colorProfileRepository
    )
    val syncManager = SyncManager(
        context = appContext,
        mqttManager = MqttManager.getInstance(appContext, settingsRepository, logManager),
        launcherRepository = launcherRepository,
        radioRepository = radioRepository,
        tvRepository = tvRepository,
        colorProfileRepository = colorProfileRepository,
        settingsRepository = settingsRepository,
        logManager = logManager
    )
    val systemStatusManager = SystemStatusManager(appContext, logManager)
    val systemStatusRepository = SystemStatusRepository(systemStatusManager)
    /**
     * startAutoUpdate runs during construction through also, so weather updates begin before the
     * init block and before triggerManager exists.
     */
    val weatherManager = WeatherManager(appContext, logManager, settingsRepository).also { it.startAutoUpdate() }
    val mediaCommandExecutor = MediaCommandExecutor(
        context = appContext,
        settingsRepository = settingsRepository,
        logManager = logManager,
        applicationScope = applicationScope
    )
    /**
     * Declared as the SpeechTranscriptionEngine interface, so VoiceCommandManager is tied only to
     * that type and not to the Android recognizer.
     */
    val transcriptionEngine: SpeechTranscriptionEngine = AndroidSpeechRecognizerEngine(appContext, logManager)
    val voiceCommandManager = VoiceCommandManager(
        context = appContext,
        settingsRepository = settingsRepository,
        logManager = logManager,
        transcriptionEngine = transcriptionEngine,
        executor = mediaCommandExecutor,
        applicationScope = applicationScope
    )
    /**
     * The notification manager is looked up with as?, so ActionExecutor gets null instead of an
     * exception if the service is not a NotificationManager.
     */
    val actionExecutor: ActionExecutor = ActionExecutor(
        context           = appContext,
        mediaManager      = mediaManager,
        launcherRepository = launcherRepository,
        layoutRepository  = layoutRepository,
        settingsRepository = settingsRepository,
        systemStatusRepository = systemStatusRepository,
        obdRepository     = obdRepository,
        canbusManager     = canbusManager,
        applicationScope  = applicationScope,
        logManager        = logManager,
        voiceCommandManager = voiceCommandManager,
        notificationManager = appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
    )
    /**
     * TriggerManager needs canbusManager, which was built earlier without it; init closes that
     * loop.
     */
    val triggerManager = TriggerManager(
        context          = appContext,
        triggerRepository = triggerRepository,
        settingsRepository = settingsRepository,
        obdRepository    = obdRepository,
        systemStatusRepository = systemStatusRepository,
        weatherManager   = weatherManager,
        mediaManager     = mediaManager,
        canbusManager    = canbusManager,
        applicationScope = applicationScope,
        actionExecutor   = actionExecutor,
        logManager       = logManager
    )

    init {
        // This has to come after all fields are assigned, because canbusManager was built before
        // triggerManager and could not receive it in its constructor.
        canbusManager.setTriggerManager(triggerManager)
        canbusDiagnosticReceiver.register(appContext)
        elementOverlayManager.start()
        carSettingDebugger.start()

        // Runs in its own coroutine, so it has no set order relative to the startup sequence
        // below.
        applicationScope.launch { launcherRepository.migratePlexServerUrls() }

        // ── App-wide startup data ──────
        applicationScope.launch {
            // The steps in this coroutine run in order. Published layouts are synced and default
            // data is ensured before any layout is chosen, so the names being switched to can
            // exist.
            layoutRepository.syncPublishedLayouts(LayoutConfig.DEFAULT_PROFILE)
            launcherRepository.ensureDefaultData()
            // Restore the last-active layout by name.
            val savedName = settingsRepository.activeLayoutName.first()
            // If savedName is null, or the switch still leaves no active layout, the check below
            // loads the default layout.
            if (savedName != null) {
                launcherRepository.switchActiveLayoutByName(savedName)
            }
            // If no active layout is set, fall back to LayoutRepository.
            if (launcherRepository.getActiveLayoutEntity() == null) {
                // remoteMode is read once, so only its value at startup decides whether the
                // fallback layout loads remotely.
                val remoteMode = settingsRepository.remoteMode.first()
                layoutRepository.loadLayout(LayoutConfig.DEFAULT_PROFILE, LayoutConfig.DEFAULT_NAME, isRemote = remoteMode)
            }
            // The country is read once here, so default stations are seeded for the setting as it
            // was at startup.
            val countryCode = settingsRepository.radioCountry.first()
            radioRepository.ensureDefaultStations(countryCode)
            // Prefetch station icons.
            radioRepository.prefetchIcons()
            tvRepository.ensureDefaultStations()
            videoRepository.ensureDefaultVideos()
            // Persist the active layout name to settings whenever it changes.
            launcherRepository.observeActiveLayout()
                .distinctUntilChanged { a, b -> a?.id == b?.id && a?.name == b?.name }
                .collect { layout -> layout?.name?.let { settingsRepository.setActiveLayoutName(it) } }
        }

        // ── Telemetry / MQTT state → SystemStatusManager bridges ──────────
        scope.launch {
            // Collects for as long as scope is active, copying every OBD connection status into
            // systemStatusManager on the Main dispatcher.
            telemetryRepository.connectionStatus.collect { status ->
                systemStatusManager.setObdStatus(status)
            }
        }
        scope.launch {
            // Mirrors MQTT connection changes into systemStatusManager, the same way as the OBD
            // bridge above.
            MqttManager.getInstance(appContext, settingsRepository, logManager).isConnectedFlow.collect { connected ->
                systemStatusManager.setMqttStatus(connected)
            }
        }
        // Running apps for the "App running" triggers, read from ActivityManager every few seconds.
        scope.launch {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Polls every 3 seconds until scope is cancelled; delay is where the loop can be
            // cancelled.
            while (true) {
                // A null process list or package list becomes empty, and distinct reports a
                // package once. For example, processes with packages [a, b] and [b, c] give a, b,
                // c.
                systemStatusManager.setRunningApps(activityManager.runningAppProcesses.orEmpty()
                    .flatMap { it.pkgList.orEmpty().asList() }.distinct().map { RunningAppInfo(it) })
                delay(3_000)
            }
        }

        // Called last, after every field is assigned and the startup coroutines have been
        // launched.
        syncManager.startSync()
    }
}
