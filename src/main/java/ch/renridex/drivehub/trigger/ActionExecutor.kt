/*
 * Turns lists of Action values into effects on media playback, layouts, stored settings, the CAN
 * bus, audio streams, notifications and app launches. execute starts one coroutine on the main
 * dispatcher, and that coroutine passes each action to runAction in list order. runAction is one
 * when over the Action subtypes. Many branches that write settings or repositories launch their
 * own IO coroutine on applicationScope and return at once, so later actions in the same list do
 * not wait for those writes. ConditionalAction reads current snapshots of OBD, system status and
 * CAN bus state, then hands the chosen list back to execute. A null logManager,
 * voiceCommandManager or notificationManager makes the matching logging, voice or notification
 * step do nothing.
 */
package ch.renridex.drivehub.trigger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.LayoutRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaManager
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.system.LogManager
import ch.renridex.drivehub.system.SystemStatusRepository
import ch.renridex.drivehub.system.VoiceStartMode
import ch.renridex.drivehub.voice.VoiceCommandManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Collaborators are injected rather than looked up. settingsRepository is internal rather than
 * private, so code in the same module that holds this executor, such as the helpers passed
 * this@ActionExecutor below, can reach it.
 */
class ActionExecutor(
    private val context: Context,
    private val mediaManager: MediaManager,
    private val launcherRepository: LauncherRepository,
    private val layoutRepository: LayoutRepository,
    internal val settingsRepository: SettingsRepository,
    private val systemStatusRepository: SystemStatusRepository,
    private val obdRepository: ObdRepository,
    private val canbusManager: CanbusManager,
    private val applicationScope: CoroutineScope,
    private val logManager: LogManager? = null,
    private val voiceCommandManager: VoiceCommandManager? = null,
    private val notificationManager: NotificationManager? = null,
) {
    /**
     * Fetched once at construction and reused by the volume and mute branches; the cast expects
     * the audio service to be present.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Default channel for trigger notifications; SendNotification also falls back to it when an
     * action leaves its channelId blank.
     */
    private val notificationChannelId = "drivehub_triggers"

    /**
     * The channel is registered only when a NotificationManager was supplied, so notifications
     * posted later on this id have a channel to use; registering an existing id again does not
     * create a duplicate.
     */
    init {
        if (notificationManager != null) {
            val channel = NotificationChannel(
                notificationChannelId,
                "Trigger Benachrichtigungen",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            channel.description = "Benachrichtigungen von automatischen Triggern"
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns right away. The actions run one after another inside the launched coroutine, because
     * each runAction call, including any delay from Wait, finishes before the loop moves on.
     */
    fun execute(actions: List<Action>) {
        applicationScope.launch(Dispatchers.Main) {
            for (action in actions) {
                runAction(action)
            }
        }
    }

    /**
     * Suspends only in branches that read a flow inline or delay; branches that launch their own
     * coroutine return before that work is done.
     */
    internal suspend fun runAction(action: Action) {
        when (action) {
            is Action.SwitchPage -> {
                // This branch only logs the request; nothing else here acts on the page switch.
                logManager?.trigger("SwitchPage", data = mapOf("target" to action.targetElementTitle, "page" to action.pageIndex.toString()))
            }
            is Action.SwitchLayout -> {
                logManager?.trigger("SwitchLayout", data = mapOf("layout" to action.layoutName))
                // The repository switch runs before the name is persisted, both inside one IO
                // coroutine, so the stored name is written only after switchActiveLayoutByName
                // returns.
                applicationScope.launch(Dispatchers.IO) {
                    launcherRepository.switchActiveLayoutByName(action.layoutName)
                    settingsRepository.setActiveLayoutName(action.layoutName)
                }
            }
            is Action.SwitchMediaSource -> {
                // A missing package is logged as "none"; the log entry is written before the
                // source change.
                logManager?.trigger("SwitchMediaSource", data = mapOf("source" to action.sourceId, "pkg" to (action.package_name ?: "none")))
                mediaManager.setActiveSource(action.sourceId)
                val pkg = action.package_name
                // The preferred package is stored only for the external-app source. A package
                // given with any other sourceId is ignored, and EXTERNAL_APP_SOURCE with no
                // package sets the source alone.
                if (action.sourceId == "EXTERNAL_APP_SOURCE" && pkg != null) {
                    mediaManager.setPreferredPackage(pkg)
                }
            }
            is Action.UpdateElement -> {
                logManager?.trigger("UpdateElement", data = mapOf("target" to action.targetElementTitle))
                // Looks the element up by title; when no element matches, nothing is saved. Each
                // null field in the action keeps the element's current value, so an action with
                // only x = 100 moves the element horizontally and leaves its size and visibility
                // as they were.
                applicationScope.launch(Dispatchers.IO) {
                    val element = launcherRepository.getElementByTitle(action.targetElementTitle)
                    if (element != null) {
                        val updated = element.copy(
                            x = action.x ?: element.x,
                            y = action.y ?: element.y,
                            width = action.width ?: element.width,
                            height = action.height ?: element.height,
                            visible = action.visible ?: element.visible,
                        )
                        launcherRepository.saveElement(updated)
                    }
                }
            }
            is Action.PlayRadio -> {
                logManager?.trigger("PlayRadio", data = mapOf("stationId" to action.stationId.toString()))
                mediaManager.playRadioStation(action.stationId)
            }
            is Action.PlayTv -> {
                logManager?.trigger("PlayTv", data = mapOf("stationId" to action.stationId.toString()))
                mediaManager.playTvStation(action.stationId)
            }
            is Action.PlayVideo -> {
                logManager?.trigger("PlayVideo", data = mapOf("videoId" to action.videoId.toString()))
                mediaManager.playVideo(action.videoId)
            }
            is Action.MediaControl -> {
                logManager?.trigger("MediaControl", data = mapOf("command" to action.command))
                // Matching is case-sensitive and exact: "STOP" and "PAUSE" both pause, while
                // "play" in lower case reaches the else branch and is logged as an error.
                when (action.command) {
                    "NEXT" -> mediaManager.next()
                    "PLAY" -> mediaManager.play()
                    "PREV" -> mediaManager.previous()
                    "STOP", "PAUSE" -> mediaManager.pause()
                    else -> logManager?.trigger("Unknown media control command: ${action.command}", "ERROR")
                }
            }
            is Action.PlayMusic -> {
                logManager?.trigger("PlayMusic", data = mapOf("pkg" to (action.package_name ?: "com.android.music")))
                val packageManager = context.packageManager
                // When the action names no package, the same fallback package used in the log
                // above is launched.
                val launchIntent = packageManager.getLaunchIntentForPackage(action.package_name ?: "com.android.music")
                if (launchIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because context here is not necessarily an
                    // Activity, and starting an activity from a non-activity context requires a
                    // new task.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(launchIntent)
                } else {
                    logManager?.trigger("Could not find launch intent", "ERROR", mapOf("pkg" to (action.package_name ?: "com.android.music")))
                }
            }
            is Action.OpenScreen -> {
                logManager?.trigger("OpenScreen", data = mapOf("route" to action.route))
                // The broadcast is limited to this app's own package by setPackage, so only
                // receivers inside the app get the route extra.
                val intent = Intent("ch.renridex.drivehub.OPEN_SCREEN")
                intent.setPackage(context.packageName)
                intent.putExtra("route", action.route)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.sendBroadcast(intent)
            }
            is Action.ToggleMqtt -> {
                logManager?.trigger("ToggleMqtt", data = mapOf("enabled" to action.enabled.toString()))
                // The MQTT toggle is handed to runToggleMqttAction on an IO coroutine together
                // with this executor.
                applicationScope.launch(Dispatchers.IO) {
                    runToggleMqttAction(action, this@ActionExecutor)
                }
            }
            is Action.ToggleNaviVoice -> {
                logManager?.trigger("ToggleNaviVoice", data = mapOf("enabled" to action.enabled.toString()))
                applicationScope.launch(Dispatchers.IO) {
                    // A null enabled means flip: the current stored value is read once and
                    // inverted, so a stored true becomes false.
                    val newState = action.enabled ?: !settingsRepository.naviVoiceEnabled.first()
                    settingsRepository.setNaviVoiceEnabled(newState)
                }
            }
            is Action.ResetObdPeaks -> {
                logManager?.trigger("ResetObdPeaks")
                obdRepository.resetPeaks()
            }
            is Action.SendBcButton -> {
                logManager?.trigger("SendBcButton", data = mapOf("code" to action.buttonCode.toString()))
                canbusManager.sendBcButton(action.buttonCode)
            }
            is Action.SendCanbusCommand -> {
                // Both values are logged as strings before the raw command is passed unchanged to
                // the CAN bus manager.
                logManager?.trigger("SendCanbusCommand", data = mapOf("cmd" to action.command.toString(), "extCmd" to action.extCommand.toString()))
                canbusManager.sendRawCommand(action.command, action.extCommand)
            }
            is Action.OpenMediaPlayer -> {
                logManager?.trigger("OpenMediaPlayer")
                applicationScope.launch(Dispatchers.IO) {
                    // firstOrNull yields null if the flow completes without a value. A null or
                    // empty package, or one with no launch intent, ends the branch without a log
                    // entry.
                    val packageName = settingsRepository.preferredMediaPlayer.firstOrNull()
                    if (!packageName.isNullOrEmpty()) {
                        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                    }
                }
            }
            is Action.OpenEngineerShell -> {
                logManager?.trigger("OpenEngineerShell")
                // Launches one fixed component by explicit ComponentName. If the component cannot
                // be started, for example because it is not installed, the exception is caught and
                // logged instead of ending the surrounding coroutine.
                try {
                    val intent = Intent()
                    intent.setComponent(ComponentName("com.sprd.engineermode", "com.sprd.engineermode.debuglog.AdbShellCMDActivity"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    logManager?.trigger("Failed to open Engineer Shell", "ERROR", mapOf("error" to (e.message ?: "unknown")))
                }
            }
            is Action.ToggleFullscreen -> {
                logManager?.trigger("ToggleFullscreen")
                // Scoped to this app's package in the same way as the OPEN_SCREEN broadcast.
                context.sendBroadcast(Intent("ch.renridex.drivehub.ACTION_TOGGLE_FULLSCREEN").setPackage(context.packageName))
            }
            is Action.OpenApp -> {
                logManager?.trigger("OpenApp", data = mapOf("package" to action.packageName))
                // The try covers startActivity exceptions, and the null check covers packages that
                // have no launcher entry; each path logs the package name.
                try {
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(action.packageName)
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(launchIntent)
                    } else {
                        logManager?.trigger("OpenApp failed: Launch intent not found", "ERROR", mapOf("package" to action.packageName))
                    }
                } catch (e: Exception) {
                    logManager?.trigger("OpenApp failed", "ERROR", mapOf("error" to (e.message ?: "unknown"), "package" to action.packageName))
                }
            }
            is Action.StartVoiceControl -> {
                logManager?.voice("StartVoiceControl action triggered")
                // Launched without a dispatcher, so it runs in applicationScope's own context. The
                // setting decides between the internal voice control and an external voice
                // request.
                applicationScope.launch {
                    val useInternal = settingsRepository.useInternalVoice.first()
                    if (useInternal) {
                        voiceCommandManager?.startVoiceControl()
                    } else {
                        val savedMode = settingsRepository.externalVoiceMode.first()
                        // valueOf throws for names that are not VoiceStartMode constants, so a
                        // missing or corrupt stored mode falls back to AUTO_TRY_ALL.
                        val voiceStartMode = try {
                            VoiceStartMode.valueOf(savedMode)
                        } catch (_: Exception) {
                            VoiceStartMode.AUTO_TRY_ALL
                        }
                        voiceCommandManager?.requestExternalVoice(voiceStartMode)
                    }
                }
            }
            is Action.StopVoiceControl -> {
                // Unlike the other branches this one writes no log entry, and it does nothing when
                // no voice manager was given.
                voiceCommandManager?.stopVoiceControl()
            }
            is Action.SetVolume -> {
                // The stream name maps through streamFromString, so an unknown name changes the
                // music stream.
                val stream = streamFromString(action.stream)
                val max = audioManager.getStreamMaxVolume(stream)
                // The level is clamped to the stream's own maximum: with a maximum of 15, a
                // request of 20 sets 15 and a request of -3 sets 0. The clamped value is the one
                // logged.
                val level = action.level.coerceIn(0, max)
                audioManager.setStreamVolume(stream, level, if (action.showUi) AudioManager.FLAG_SHOW_UI else 0)
                logManager?.trigger("SetVolume", data = mapOf("stream" to action.stream, "level" to level.toString()))
            }
            is Action.AdjustVolume -> {
                val stream = streamFromString(action.stream)
                // Any direction other than exactly "UP" or "DOWN" becomes ADJUST_SAME, which
                // leaves the volume unchanged but still shows the UI when showUi is set.
                val direction = when (action.direction) {
                    "UP" -> AudioManager.ADJUST_RAISE
                    "DOWN" -> AudioManager.ADJUST_LOWER
                    else -> AudioManager.ADJUST_SAME
                }
                val flags = if (action.showUi) AudioManager.FLAG_SHOW_UI else 0
                // Each adjustStreamVolume call moves the volume by one step, so steps = 3 raises
                // or lowers by three. steps of 0 or below still performs one adjustment.
                repeat(action.steps.coerceAtLeast(1)) {
                    audioManager.adjustStreamVolume(stream, direction, flags)
                }
                logManager?.trigger("AdjustVolume", data = mapOf("stream" to action.stream, "direction" to action.direction))
            }
            is Action.SetMute -> {
                val stream = streamFromString(action.stream)
                // The flags are 0, so muting and unmuting never show the volume UI, whatever
                // showUi holds elsewhere.
                audioManager.adjustStreamVolume(
                    stream,
                    if (action.muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                    0,
                )
                logManager?.trigger("SetMute", data = mapOf("stream" to action.stream, "muted" to action.muted.toString()))
            }
            is Action.SetBrightness -> {
                // A negative percent is sent as -1f unchanged. Other values are clamped to 0..100
                // and scaled, so 45 becomes 0.45f and 150 becomes 1.0f.
                val value = if (action.percent < 0) -1f else (action.percent.coerceIn(0, 100) / 100f)
                val intent = Intent("ch.renridex.drivehub.ACTION_SET_BRIGHTNESS")
                intent.putExtra("brightness", value)
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
                logManager?.trigger("SetBrightness", data = mapOf("percent" to action.percent.toString()))
            }
            is Action.SetImmersive -> {
                // The log entry below is written right after the launch and can come before the
                // setting is actually stored.
                applicationScope.launch(Dispatchers.IO) {
                    settingsRepository.setImmersiveStatus(action.enabled)
                }
                logManager?.trigger("SetImmersive", data = mapOf("enabled" to action.enabled.toString()))
            }
            is Action.SetTheme -> {
                applicationScope.launch(Dispatchers.IO) {
                    settingsRepository.setLightMode(action.mode)
                }
                logManager?.trigger("SetTheme", data = mapOf("mode" to action.mode))
            }
            is Action.ShowToast -> {
                // The message is shown exactly as given, and the same text goes into the log.
                Toast
                    .makeText(
                        context,
                        action.message,
                        if (action.longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
                    ).show()
                logManager?.trigger("ShowToast", data = mapOf("message" to action.message))
            }
            is Action.SetDrivingMode -> {
                // An unknown mode name becomes null, so nothing is stored or sent, although the
                // request is still logged below.
                val mode = try {
                    DrivingMode.valueOf(action.mode)
                } catch (_: Exception) {
                    null
                }
                if (mode != null) {
                    applicationScope.launch(Dispatchers.IO) {
                        settingsRepository.setDrivingMode(mode)
                    }
                    canbusManager.sendRawCommand(0x10, action.mode.hashCode())
                }
                logManager?.trigger("SetDrivingMode", data = mapOf("mode" to action.mode))
            }
            is Action.SetAc -> {
                // The air switch toggles, so it is sent only when the requested state differs; null sends nothing.
                if (action.enabled != null && action.enabled != canbusManager.state.value.acEnabled) {
                    canbusManager.sendAirSwitch()
                }
                // Temperature is passed through unchanged. The fan speed is clamped to 0..7, so 9
                // is sent as 7. Recirculation is sent as 1 or 0. Each null field sends nothing.
                action.temperature?.let { canbusManager.sendAcTemperature(it) }
                action.fanSpeed?.let { canbusManager.sendRawCommand(0x20, it.coerceIn(0, 7)) }
                action.recirculation?.let { canbusManager.sendRawCommand(0x21, if (it) 1 else 0) }
                // A missing temperature is logged as an empty string.
                logManager?.trigger(
                    "SetAc",
                    data = mapOf("enabled" to action.enabled.toString(), "temp" to (action.temperature?.toString() ?: "")),
                )
            }
            is Action.ToggleWifi -> {
                // These three toggles read and write inline on the calling coroutine, unlike most
                // settings branches, so the next action in the list waits for the write. A null
                // enabled inverts the stored value, and the resulting state is logged.
                val newState = action.enabled ?: !settingsRepository.wifiEnabled.first()
                settingsRepository.setWifiEnabled(newState)
                logManager?.trigger("ToggleWifi", data = mapOf("enabled" to newState.toString()))
            }
            is Action.ToggleBluetooth -> {
                val newState = action.enabled ?: !settingsRepository.bluetoothEnabled.first()
                settingsRepository.setBluetoothEnabled(newState)
                logManager?.trigger("ToggleBluetooth", data = mapOf("enabled" to newState.toString()))
            }
            is Action.ToggleHotspot -> {
                val newState = action.enabled ?: !settingsRepository.hotspotEnabled.first()
                settingsRepository.setHotspotEnabled(newState)
                logManager?.trigger("ToggleHotspot", data = mapOf("enabled" to newState.toString()))
            }
            is Action.SyncLayouts -> {
                // The active profile id is read first and then passed to the sync, both on one IO
                // coroutine.
                applicationScope.launch(Dispatchers.IO) {
                    val profileId = settingsRepository.activeProfileId.first()
                    layoutRepository.syncPublishedLayouts(profileId)
                }
                logManager?.trigger("SyncLayouts")
            }
            is Action.SetSdvc -> {
                applicationScope.launch(Dispatchers.IO) {
                    // The SDVC change is delegated to runSetSdvcAction on an IO coroutine, again
                    // with this executor passed in.
                    runSetSdvcAction(action, this@ActionExecutor)
                }
                logManager?.trigger("SetSdvc", data = mapOf("enabled" to action.enabled.toString()))
            }
            is Action.SetPreferredMediaPlayer -> {
                applicationScope.launch(Dispatchers.IO) {
                    settingsRepository.setPreferredMediaPlayer(action.packageName)
                }
                // A null package is stored as null; "default" appears only in the log entry.
                logManager?.trigger("SetPreferredMediaPlayer", data = mapOf("pkg" to (action.packageName ?: "default")))
            }
            is Action.Wait -> {
                // Suspends the coroutine that runs the list, so the following actions start later.
                // The wait is clamped to 0..60 seconds: 120000 ms waits 60000 ms, and a negative
                // value does not wait.
                delay(action.milliseconds.coerceIn(0L, 60_000L))
            }
            is Action.ConditionalAction -> {
                // The numeric comparison is tried first and needs both a known numeric field and a
                // value that parses as a float. For example, field "rpm" reading 3200, operator
                // ">" and value "3000" evaluates to true.
                val numeric = conditionalFieldValue(action.field)
                val target = action.value.toFloatOrNull()
                val result = if (numeric != null && target != null) {
                    evaluateOperator(numeric, action.operator, target)
                } else {
                    // The boolean fallback accepts only the exact strings "true" and "false" and
                    // supports only == and !=; any other operator gives false.
                    val boolExpected = action.value.toBooleanStrictOrNull()
                    val boolValue = conditionalBoolValue(action.field)
                    if (boolExpected != null && boolValue != null) {
                        when (action.operator) {
                            "==" -> boolValue == boolExpected
                            "!=" -> boolValue != boolExpected
                            else -> false
                        }
                    } else {
                        // An unknown field or an unparseable value falls through to false, which
                        // runs elseActions.
                        false
                    }
                }
                // execute starts a separate coroutine, so the chosen actions are not awaited here.
                // The log line below, and any later actions in the outer list, can run before
                // them.
                execute(if (result) action.thenActions else action.elseActions)
                logManager?.trigger("ConditionalAction", data = mapOf("field" to action.field, "matches" to result.toString()))
            }
            is Action.SetWallpaper -> {
                applicationScope.launch(Dispatchers.IO) {
                    settingsRepository.setCustomWallpaperUri(action.identifier)
                    settingsRepository.setShowWallpaper(false)
                }
                logManager?.trigger("SetWallpaper", data = mapOf("id" to action.identifier))
            }
            is Action.RefreshObd -> {
                obdRepository.requestRefresh()
                logManager?.trigger("RefreshObd")
            }
            is Action.RebootCanbus -> {
                canbusManager.reboot()
                logManager?.trigger("RebootCanbus")
            }
            is Action.SendIntent -> {
                val intent = Intent(action.action)
                action.packageName?.let { intent.setPackage(it) }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action.extras.forEach { (key, value) -> intent.putExtra(key, value) }
                try {
                    // Failures such as no matching activity are caught and logged along with the
                    // intent action; a successful launch is not logged.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    logManager?.trigger("SendIntent failed", "ERROR", mapOf("action" to action.action, "error" to (e.message ?: "")))
                }
            }
            is Action.SendNotification -> {
                if (notificationManager != null) {
                    // A blank channelId uses the channel created in init; any other id is passed
                    // to the builder as given.
                    val channel = if (action.channelId.isBlank()) notificationChannelId else action.channelId
                    val notification = NotificationCompat
                        .Builder(context, channel)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(action.title)
                        .setContentText(action.message)
                        .setAutoCancel(true)
                        .build()
                    // The notification id comes from the current time truncated to Int, so
                    // separate calls normally post separate notifications instead of replacing
                    // one. setAutoCancel above removes a notification when it is tapped.
                    notificationManager.notify(System.currentTimeMillis().toInt(), notification)
                }
                logManager?.trigger("SendNotification", data = mapOf("title" to action.title))
            }
        }
    }

    /**
     * Matching is case-insensitive, so "music" and "Music" both give STREAM_MUSIC. Any name not
     * listed also falls back to STREAM_MUSIC.
     */
    private fun streamFromString(name: String): Int = when (name.uppercase()) {
        "MUSIC" -> AudioManager.STREAM_MUSIC
        "ALARM" -> AudioManager.STREAM_ALARM
        "NOTIFICATION" -> AudioManager.STREAM_NOTIFICATION
        "RING" -> AudioManager.STREAM_RING
        "SYSTEM" -> AudioManager.STREAM_SYSTEM
        "VOICE_CALL" -> AudioManager.STREAM_VOICE_CALL
        else -> AudioManager.STREAM_MUSIC
    }

    /**
     * Returns null for fields it does not know or whose value is missing. For the OBD fields, an
     * absent key in the parameter map gives null. A negative battery level is treated as unknown
     * and also gives null. A null result sends ConditionalAction to its boolean path.
     */
    private suspend fun conditionalFieldValue(field: String): Float? = when (field) {
        "speed" -> obdRepository.obdData.value.parameters["010D"]?.value
        "rpm" -> obdRepository.obdData.value.parameters["010C"]?.value
        "batteryLevel" -> systemStatusRepository.systemStatus.value.batteryLevel.takeIf { it >= 0 }?.toFloat()
        "canbus.outTemp" -> canbusManager.state.value.outTemp
        "canbus.speed" -> canbusManager.state.value.speed.toFloat()
        "canbus.rpm" -> canbusManager.state.value.rpm.toFloat()
        "wifi.signal" -> 1f
        else -> null
    }

    /**
     * Takes one snapshot of the system status and one of the CAN bus state, so every field read in
     * this call comes from the same moment. Headphones count as connected only when the state's
     * name is exactly "CONNECTED"; unknown fields return null.
     */
    private fun conditionalBoolValue(field: String): Boolean? {
        val sys = systemStatusRepository.systemStatus.value
        val canbus = canbusManager.state.value
        return when (field) {
            "canbus.reverse" -> canbus.isReverse
            "canbus.brake" -> canbus.brakeState
            "canbus.acc" -> canbus.isAccOn
            "canbus.lights" -> canbus.isLightOn
            "canbus.sleeping" -> canbus.isSleeping
            "mqtt.connected" -> sys.mqttConnected
            "headphone.connected" -> sys.headphone.name == "CONNECTED"
            "screen.on" -> sys.isScreenOn
            else -> null
        }
    }

    /**
     * The comparisons use exact float equality, so "==" against a reading of 59.9 with target 60
     * is false. An unrecognised operator always yields false.
     */
    private fun evaluateOperator(value: Float, operator: String, target: Float): Boolean = when (operator) {
        "==" -> value == target
        "!=" -> value != target
        ">" -> value > target
        ">=" -> value >= target
        "<" -> value < target
        "<=" -> value <= target
        else -> false
    }
}
