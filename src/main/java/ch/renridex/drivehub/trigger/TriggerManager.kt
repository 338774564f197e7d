/*
 * Turns live vehicle, system, weather and media state into automation actions and also sets music
 * volume from driving speed (SDVC). start() launches three coroutines on the application scope.
 * The first combines thirteen flows; on every emission it runs the volume logic and then evaluates
 * each stored trigger, firing its actions only on a false-to-true change. The other two match
 * CANBUS key presses and broadcast intents against key and event triggers directly, with built-in
 * key handling as fallback. All three read the trigger list from one StateFlow, while the SDVC
 * fields and the last-state map carry state between emissions; each call to start() launches
 * another set of collectors.
 */
package ch.renridex.drivehub.trigger

import android.content.Context
import android.media.AudioManager
import ch.renridex.drivehub.canbus.CanbusKeyEvent
import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.canbus.CanbusState
import ch.renridex.drivehub.data.repository.TriggerRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.media.MediaManager
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.media.MediaState
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.ObdData
import ch.renridex.drivehub.system.LogManager
import ch.renridex.drivehub.system.SunCalculator
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.system.SystemStatusRepository
import ch.renridex.drivehub.system.WeatherData
import ch.renridex.drivehub.system.WeatherManager
import ch.renridex.drivehub.system.WifiStatus
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * logManager is optional, and every log call is skipped when it is null.
 */
class TriggerManager(
    private val context: Context,
    private val triggerRepository: TriggerRepository,
    private val settingsRepository: SettingsRepository,
    private val obdRepository: ObdRepository,
    private val systemStatusRepository: SystemStatusRepository,
    private val weatherManager: WeatherManager,
    private val mediaManager: MediaManager,
    private val canbusManager: CanbusManager,
    private val applicationScope: CoroutineScope,
    private val actionExecutor: ActionExecutor,
    private val logManager: LogManager? = null,
) {

    /**
     * SharingStarted.Lazily starts collecting the repository at the first subscriber, the combine
     * in start(), and the value stays an empty list until the repository emits, so the key and
     * event collectors that read .value see no triggers before then and keys fall through to
     * default handling.
     */
    private val activeTriggers: StateFlow<List<Trigger>> = triggerRepository.allTriggers.stateIn(
        applicationScope, SharingStarted.Lazily, emptyList()
    )

    // Track previous state for edge detection
    private val lastTriggerStates = mutableMapOf<String, Boolean>()

    fun start() {
        logManager?.trigger("Starting TriggerManager")
        // Fetched once and captured by the combine lambda; the volume itself is re-read on every
        // emission, so changes made by the user are seen.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Listen for Logic Trigger conditions (OBD and CANBUS).
        // Input order: [activeTriggers, obdData, canbusState, systemStatus, weatherData,
        //               mediaSources, sdvcEnabled, sdvcStrength, sdvcMaxGain, sdvcUseCanSpeed,
        //               sdvcStaleTimeoutMs, mediaState, locationFlow]
        applicationScope.launch {
            // With more than five flows, combine passes the latest values as one array, cast by
            // position below, so the casts must follow the input order listed above. Any single
            // flow emitting re-runs the whole block, and the first run waits until every flow has
            // emitted at least once.
            combine(
                activeTriggers, obdRepository.obdData, canbusManager.state,
                systemStatusRepository.systemStatus, weatherManager.weather,
                mediaManager.sourcesFlow,
                settingsRepository.sdvcEnabled,
                settingsRepository.sdvcStrength,
                settingsRepository.sdvcMaxGain,
                settingsRepository.sdvcUseCanSpeed,
                settingsRepository.sdvcStaleTimeoutMs,
                mediaManager.mediaState,
                weatherManager.location
            ) { values ->
                @Suppress("UNCHECKED_CAST")
                val triggers = values[0] as List<Trigger>
                val obdData = values[1] as ObdData
                val canbusState = values[2] as CanbusState
                val systemStatus = values[3] as SystemStatus
                // Cast to a nullable type, so missing weather passes through and weather triggers
                // then treat condition and temperature as unmatched.
                val weatherData = values[4] as WeatherData?
                val mediaSources = values[5] as List<MediaSource>
                val sdvcEnabled = values[6] as Boolean
                val sdvcStrength = values[7] as Float
                val sdvcMaxGain = values[8] as Int
                val sdvcUseCanSpeed = values[9] as Boolean
                val sdvcStaleTimeoutMs = values[10] as Long
                val mediaState = values[11] as MediaState
                // A null location gives null latitude and longitude below, which makes every
                // SunTrigger false.
                val location = values[12] as Pair<Double, Double>?

                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val now = System.currentTimeMillis()

                // --- SDVC: react to live speed changes ---
                if (sdvcEnabled) {
                    // Prefer OBD speed; fall back to CANBUS speed only when enabled in settings.
                    var carSpeed = obdData.parameters["010D"]?.value ?: 0.0f
                    // `!(carSpeed > 0f)` is also true for NaN, so zero, missing or NaN OBD speed
                    // falls back; e.g. OBD 0 and CAN 40 with sdvcUseCanSpeed gives 40, without it
                    // gives 0.
                    val canSpeed = canbusState.speed.toFloat()
                    if (!(carSpeed > 0f)) {
                        carSpeed = if (sdvcUseCanSpeed) canSpeed else 0.0f
                    }
                    // Stale check: skip adjustment when the previous update is older than the timeout
                    val stale = sdvcLastSpeedUpdateMs > 0L && (now - sdvcLastSpeedUpdateMs) > sdvcStaleTimeoutMs
                    // Updated on every emission, not only on speed changes, because any of the
                    // thirteen flows re-runs this block; stale therefore means no emission at all
                    // within the timeout. Example: timeout 5000 ms and last run 10 s ago skips
                    // this run, and the next run is compared against now.
                    sdvcLastSpeedUpdateMs = now

                    // The >= 0 test also rejects NaN, which can reach here when the CAN fallback
                    // is chosen.
                    if (!stale && carSpeed >= 0f) {
                        // Example: strength 1.0 gives one step per 15 km/h, 2.0 gives one per 7.5
                        // km/h; the 0.1 floor caps it at 150 km/h per step and keeps zero or
                        // negative strength from dividing by zero.
                        val kmhPerStep = 15.0f / sdvcStrength.coerceAtLeast(0.1f)
                        // toInt truncates, so 50 km/h at 15 km/h per step gives 3 steps.
                        val stepsRaw = (carSpeed / kmhPerStep).toInt()
                        // sdvcMaxGain must not be negative, or coerceIn throws.
                        val steps = stepsRaw.coerceIn(0, sdvcMaxGain)

                        // Initialize base on first speed update after enable
                        if (sdvcLastSetVolumeIndex < 0) {
                            // The current volume becomes the base with no speed offset, so
                            // enabling at 60 km/h with 4 steps raises the volume by 4 in this same
                            // run.
                            sdvcBaseVolumeIndex = currentVolume
                            sdvcLastSetVolumeIndex = currentVolume
                        }
                        // Detect manual volume changes by user — adapt base if detected
                        if (sdvcLastSetVolumeIndex >= 0 && currentVolume != sdvcLastSetVolumeIndex) {
                            // The volume differs from what this code last set, so the user changed
                            // it; the base is moved so the new volume is exactly the target at
                            // this speed. Example: last set 12, steps 3, user picks 10, so base 7,
                            // target 10, no adjustment.
                            sdvcBaseVolumeIndex = currentVolume - steps
                            sdvcLastSetVolumeIndex = currentVolume
                        }
                        // Clamped because the base may drop below 0 after a manual change at
                        // speed, or the sum may exceed the stream maximum.
                        val targetVolume = (sdvcBaseVolumeIndex + steps).coerceIn(0, maxVolume)

                        if (currentVolume != targetVolume) {
                            // The volume is moved one index per call with ADJUST_RAISE or
                            // ADJUST_LOWER, so diff calls are made and each shows the system
                            // volume UI.
                            val diff = targetVolume - currentVolume
                            if (diff > 0) {
                                logManager?.trigger("SDVC: Raising volume", data = mapOf("speed" to carSpeed.toString(), "steps" to diff.toString()))
                                repeat(diff) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                                }
                            } else {
                                logManager?.trigger("SDVC: Lowering volume", data = mapOf("speed" to carSpeed.toString(), "steps" to (-diff).toString()))
                                repeat(-diff) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                                }
                            }
                            // Stores the intended target rather than re-reading the stream; the
                            // next emission compares the real volume with this value to detect
                            // manual changes.
                            sdvcLastSetVolumeIndex = targetVolume
                        }
                    }
                } else if (sdvcLastSetVolumeIndex >= 0) {
                    // SDVC just got disabled — restore volume to base and reset state
                    val diff = sdvcBaseVolumeIndex.coerceAtLeast(0) - currentVolume
                    // The base is clamped at 0 because a manual change at speed can leave it
                    // negative; restoring returns to the base with no speed offset.
                    if (diff != 0) {
                        if (diff > 0) {
                            repeat(diff) { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI) }
                        } else {
                            repeat(-diff) { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI) }
                        }
                    }
                    // Resetting both indexes to -1 makes this restore run only once per disable. Clearing
                    // the timestamp keeps a later re-enable from being judged stale.
                    sdvcBaseVolumeIndex = -1
                    sdvcLastSetVolumeIndex = -1
                    sdvcLastSpeedUpdateMs = 0L
                }
                // Every trigger is re-evaluated on each emission, including ones whose inputs did
                // not change.
                for (trigger in triggers) {
                    val shouldFire = evaluateTriggerCondition(trigger, obdData, canbusState, systemStatus, weatherData, mediaSources, mediaState, location?.first, location?.second)
                    // put returns the previous result or null for a trigger seen for the first
                    // time, which counts as inactive, so a trigger already true at its first
                    // evaluation fires at once.
                    val wasActive = lastTriggerStates.put(trigger.id, shouldFire) ?: false
                    if (shouldFire && !wasActive) {
                        logManager?.trigger("StateTrigger fired", data = mapOf("type" to trigger.javaClass.simpleName))
                        actionExecutor.execute(trigger.actions)
                    }
                }
            }.collect { }
        }

        // Collect CANBUS Key Presses
        applicationScope.launch {
            // Every matching CanbusKeyTrigger fires, not only the first one.
            canbusManager.keyEvents.collect { keyEvent ->
                var customTriggered = false
                for (trigger in activeTriggers.value) {
                    if (trigger is Trigger.CanbusKeyTrigger && trigger.keyCode == keyEvent.keyCode) {
                        // A null buttonState matches any key action.
                        val stateMatch = trigger.buttonState == null || trigger.buttonState == keyEvent.action
                        // Long-press triggers need repeatCount > 0; triggers without longPress
                        // match both the first press and repeats.
                        val longPressMatch = !trigger.longPress || keyEvent.repeatCount > 0

                        if (stateMatch && longPressMatch) {
                            logManager?.trigger("CanbusKeyTrigger fired", data = mapOf("key" to keyEvent.keyCode.toString(), "action" to keyEvent.action.toString()))
                            actionExecutor.execute(trigger.actions)
                            customTriggered = true
                        }
                    }
                }

                // A matching custom trigger replaces the built-in key behaviour for that event.
                if (!customTriggered) {
                    handleDefaultCanbusKey(keyEvent)
                }
            }
        }

        // Collect CANBUS Events (Broadcasts)
        applicationScope.launch {
            // Intents without an action cannot match any trigger and are dropped.
            canbusManager.events.collect { intent ->
                val action = intent.action ?: return@collect
                
                for (trigger in activeTriggers.value) {
                    if (trigger is Trigger.CanbusEventTrigger && trigger.action == action) {
                        val key = trigger.extraKey
                        val expected = trigger.extraValue
                        
                        // The extras filter applies only when both key and value are set;
                        // otherwise the action alone matches.
                        val triggered = if (key != null && expected != null) {
                            // Compared as strings, so an integer extra 1 matches the expected
                            // value "1". There is no edge detection here: each matching broadcast
                            // fires again.
                            val actual = intent.extras?.get(key)?.toString()
                            actual == expected
                        } else {
                            true
                        }

                        if (triggered) {
                            logManager?.trigger("CanbusEventTrigger fired", data = mapOf("action" to action))
                            actionExecutor.execute(trigger.actions)
                        }
                    }
                }
            }
        }
    }

    // SDVC runtime state
    private var sdvcBaseVolumeIndex: Int = -1
    /**
     * -1 volume indexes mean SDVC has not yet taken a base; a 0 timestamp means no earlier update,
     * so the first run is never stale.
     */
    private var sdvcLastSpeedUpdateMs: Long = 0L
    private var sdvcLastSetVolumeIndex: Int = -1

    /**
     * Built-in key mapping, used only when no custom trigger matched. Action 0 is required
     * throughout.
     */
    private fun handleDefaultCanbusKey(keyEvent: CanbusKeyEvent) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        when (keyEvent.keyCode) {
            // No repeatCount check for codes 1 and 2, so holding the key keeps stepping the
            // volume.
            1 -> if (keyEvent.action == 0) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            2 -> if (keyEvent.action == 0) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            // repeatCount 0 makes a held key toggle mute once instead of on every repeat.
            4 -> if (keyEvent.action == 0 && keyEvent.repeatCount == 0) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
            // Two key codes each lead to next and, below, to previous.
            5, 8 -> if (keyEvent.action == 0 && keyEvent.repeatCount == 0) mediaManager.next()
            6, 9 -> if (keyEvent.action == 0 && keyEvent.repeatCount == 0) mediaManager.previous()
        }
    }

    /**
     * Uses the same matching rule as the key collector in start() and must be kept in step with
     * it; reads .value, so it returns false before triggers have loaded.
     */
    fun hasCustomTriggerForKey(keyEvent: CanbusKeyEvent): Boolean {
        for (trigger in activeTriggers.value) {
            if (trigger is Trigger.CanbusKeyTrigger && trigger.keyCode == keyEvent.keyCode) {
                val stateMatch = trigger.buttonState == null || trigger.buttonState == keyEvent.action
                val longPressMatch = !trigger.longPress || keyEvent.repeatCount > 0
                if (stateMatch && longPressMatch) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks one trigger against the latest snapshot; groups recurse with the same arguments.
     */
    private fun evaluateTriggerCondition(
        trigger: Trigger,
        obdData: ObdData,
        canbusState: CanbusState,
        systemStatus: SystemStatus,
        weatherData: WeatherData?,
        mediaSources: List<MediaSource>,
        mediaState: MediaState,
        sunLat: Double?,
        sunLon: Double?
    ): Boolean {
        return when (trigger) {
            is Trigger.OBDValueTrigger -> {
                // A PID absent from the OBD data gives false.
                val param = obdData.parameters[trigger.pid]
                if (param != null) {
                    evaluateOperator(param.value, trigger.operator, trigger.value)
                } else {
                    false
                }
            }
            is Trigger.CanbusValueTrigger -> {
                // Unknown property names give null and so false.
                val currentValue = when (trigger.property) {
                    "rpm" -> canbusState.rpm.toFloat()
                    "speed" -> canbusState.speed.toFloat()
                    "acTemperature" -> canbusState.acTemperature
                    "outTemp" -> canbusState.outTemp
                    "fanSpeed" -> canbusState.fanSpeed.toFloat()
                    "averageConsumption" -> canbusState.averageConsumption
                    "currentConsumption" -> canbusState.currentConsumption
                    "steeringAngle" -> canbusState.steeringAngle.toFloat()
                    else -> null
                }
                if (currentValue != null) {
                    evaluateOperator(currentValue, trigger.operator, trigger.value)
                } else {
                    false
                }
            }
            is Trigger.TimeTrigger -> {
                val cal = Calendar.getInstance()
                // Minutes since local midnight, e.g. 07:30 gives 450.
                val nowMins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                val currentDay = cal.get(Calendar.DAY_OF_WEEK)

                val timeMatches = if (trigger.startTime != null && trigger.endTime != null) {
                    val startParts = trigger.startTime.split(":")
                    // Parts that fail to parse count as 0, e.g. "7:xx" gives 420; the string must
                    // contain a colon, since index 1 is read.
                    val startMins = (startParts[0].toIntOrNull() ?: 0) * 60 + (startParts[1].toIntOrNull() ?: 0)
                    val endParts = trigger.endTime.split(":")
                    val endMins = (endParts[0].toIntOrNull() ?: 0) * 60 + (endParts[1].toIntOrNull() ?: 0)
                    
                    // Both ends are inclusive. When start is after end the window crosses
                    // midnight: 22:00–06:00 gives 1320 and 360, so 23:00 (1380) and 05:00 (300)
                    // match but 12:00 does not.
                    if (startMins <= endMins) {
                        nowMins in startMins..endMins
                    } else {
                        nowMins >= startMins || nowMins <= endMins
                    }
                } else {
                    true
                }

                // Compared with Calendar DAY_OF_WEEK values, Sunday 1 to Saturday 7; an empty set
                // allows every day.
                val dayMatches = if (trigger.daysOfWeek.isNotEmpty()) {
                    trigger.daysOfWeek.contains(currentDay)
                } else {
                    true
                }

                timeMatches && dayMatches
            }
            is Trigger.WeatherTrigger -> {
                val conditionMatches = if (!trigger.condition.isNullOrBlank()) {
                    // Case-insensitive substring match; missing weather or condition gives false.
                    weatherData?.condition?.contains(trigger.condition, ignoreCase = true) == true
                } else true

                // The temperature test applies only when both operator and value are set, and
                // missing temperature then gives false.
                val tempMatches = if (trigger.temperatureOperator != null && trigger.temperatureValue != null) {
                    val temp = weatherData?.temperature
                    if (temp != null) {
                        evaluateOperator(temp.toFloat(), trigger.temperatureOperator, trigger.temperatureValue.toFloat())
                    } else {
                        false
                    }
                } else true

                conditionMatches && tempMatches
            }
            is Trigger.SystemStartTrigger -> {
                // True as long as the system is started; edge detection makes it fire once.
                systemStatus.isSystemStarted
            }
            is Trigger.AppStartTrigger -> {
                systemStatus.runningApps.any { it.packageName == trigger.packageName }
            }
            is Trigger.ConnectionStateTrigger -> {
                // Connection types other than these two are always false.
                if (trigger.connectionType == "BLUETOOTH") {
                    systemStatus.isBluetoothConnected == trigger.desiredState
                } else if (trigger.connectionType == "NETWORK") {
                    systemStatus.isNetworkConnected == trigger.desiredState
                } else {
                    false
                }
            }

            is Trigger.MqttConnectionTrigger -> {
                systemStatus.mqttConnected == trigger.desiredState
            }

            is Trigger.CanbusKeyTrigger -> false // Handled in event collectors
            is Trigger.CanbusEventTrigger -> false // Handled in event collectors
            is Trigger.TriggerGroup -> {
                // Every child is evaluated with no short-circuit; an empty group is true for AND
                // and false for OR. Key and event triggers inside a group are always false, so an
                // AND group holding one never matches.
                val results = trigger.triggers.map { subTrigger ->
                    evaluateTriggerCondition(subTrigger, obdData, canbusState, systemStatus, weatherData, mediaSources, mediaState, sunLat, sunLon)
                }
                when (trigger.logicOperator) {
                    "AND" -> results.all { it }
                    "OR" -> results.any { it }
                    else -> false
                }
            }
            is Trigger.MediaPlayingTrigger -> {
                mediaState.isPlaying == trigger.desiredState
            }
            is Trigger.MediaStateValueTrigger -> {
                // sourceId falls back to sourceName when null.
                val actual: String? = when (trigger.field) {
                    "sourceId"      -> mediaState.sourceId ?: mediaState.sourceName
                    "title"         -> mediaState.title
                    "artist"        -> mediaState.artist
                    "album"         -> mediaState.album
                    "playerPackage" -> mediaState.playerPackage
                    else -> null
                }
                // An unknown field gives null, so "!=" then matches any non-null value and
                // "contains" fails.
                when (trigger.operator) {
                    "==" -> actual == trigger.value
                    "!=" -> actual != trigger.value
                    "contains" -> actual?.contains(trigger.value, ignoreCase = true) == true
                    else -> false
                }
            }
            is Trigger.ObdConnectionTrigger -> {
                // Compares the enum constant name, so desiredStatus must match its case exactly.
                systemStatus.obdStatus.name == trigger.desiredStatus
            }
            is Trigger.CanbusBooleanTrigger -> {
                val getter = canbusBooleanProperties[trigger.property]
                // Looks up the property in the map at the end of the class; unknown names give
                // false.
                getter != null && getter(canbusState) == trigger.desiredState
            }
            is Trigger.BatteryTrigger -> {
                val lvl = systemStatus.batteryLevel
                // A negative level is treated as unknown and never matches.
                if (lvl < 0) false
                else {
                    val operatorOk = evaluateOperator(lvl.toFloat(), trigger.operator, trigger.level.toFloat())
                    // A null requireCharging ignores charging state.
                    val chargeOk = trigger.requireCharging == null || trigger.requireCharging == systemStatus.isCharging
                    operatorOk && chargeOk
                }
            }
            is Trigger.ScreenStateTrigger -> systemStatus.isScreenOn == trigger.desiredState
            is Trigger.HeadphoneTrigger -> (systemStatus.headphone.name == "CONNECTED") == trigger.desiredState
            is Trigger.SunTrigger -> {
                val lat = sunLat; val lon = sunLon
                if (lat == null || lon == null) false
                else {
                    // Recomputed for the current coordinates on each evaluation.
                    val sun = SunCalculator.sunriseSunsetMillis(lat, lon)
                    val sr = sun.first; val ss = sun.second
                    if (sr == null || ss == null) false
                    else {
                        val nowMs = System.currentTimeMillis()
                        // The ±5 minute window makes the trigger true for about ten minutes, and
                        // it fires only if one of the combined flows emits inside that window.
                        val windowMs = 5 * 60 * 1000L
                        when (trigger.phase) {
                            "SUNRISE" -> nowMs in (sr - windowMs)..(sr + windowMs)
                            "SUNSET" -> nowMs in (ss - windowMs)..(ss + windowMs)
                            else -> false
                        }
                    }
                }
            }
            is Trigger.WifiTrigger -> {
                // Once the connected state matches desiredState, a non-blank ssid must also equal
                // wifiSsid exactly; this applies when desiredState is false too.
                val isConnected = systemStatus.wifi == WifiStatus.CONNECTED
                if (isConnected != trigger.desiredState) false
                else if (trigger.ssid.isNullOrBlank()) true
                else systemStatus.wifiSsid == trigger.ssid
            }
            is Trigger.OrientationTrigger -> systemStatus.orientation == trigger.desiredOrientation
        }
    }

    /**
     * Shared by OBD, CANBUS, weather and battery triggers; "==" is exact float equality, and
     * unknown operators give false.
     */
    private fun evaluateOperator(value: Float, operator: String, target: Float): Boolean {
        return when (operator) {
            "<" -> value < target
            ">" -> value > target
            "<=" -> value <= target
            ">=" -> value >= target
            "==" -> value == target
            "!=" -> value != target
            else -> false
        }
    }

    // Maps each property name to the matching CanbusState boolean flag.
    private val canbusBooleanProperties: Map<String, (CanbusState) -> Boolean> = mapOf(
        "isAccOn" to { it.isAccOn },
        "isReverse" to { it.isReverse },
        "brakeState" to { it.brakeState },
        "isLightOn" to { it.isLightOn },
        "acEnabled" to { it.acEnabled },
        "isAutoMode" to { it.isAutoMode },
        "isRecirculation" to { it.isRecirculation },
        "isSleeping" to { it.isSleeping },
        "zlinkConnected" to { it.zlinkStatus == "CONNECTED" },
        "doorAnyOpen" to { it.doorFrontLeft || it.doorFrontRight || it.doorBackLeft || it.doorBackRight || it.doorHood || it.doorTrunk }
    )
}
