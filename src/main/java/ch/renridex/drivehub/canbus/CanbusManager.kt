package ch.renridex.drivehub.canbus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.system.LogManager
import ch.renridex.drivehub.trigger.TriggerManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CanbusManager(
    private val context: Context,
    private val obdRepository: ObdRepository,
    private val logManager: LogManager? = null
) {
    private var triggerManager: TriggerManager? = null

    private val _state = MutableStateFlow(ch.renridex.drivehub.canbus.CanbusState())
    val state: StateFlow<ch.renridex.drivehub.canbus.CanbusState> = _state.asStateFlow()

    private val _keyEvents = MutableSharedFlow<CanbusKeyEvent>(extraBufferCapacity = 10)
    val keyEvents: SharedFlow<CanbusKeyEvent> = _keyEvents.asSharedFlow()

    private val _events = MutableSharedFlow<Intent>(extraBufferCapacity = 20)
    val events: SharedFlow<Intent> = _events.asSharedFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            
            val action = intent.action ?: "UNKNOWN_ACTION"
            val bundle = intent.extras
            val values = mutableMapOf<String, String>()
            bundle?.keySet()?.forEach { key ->
                val value = bundle.get(key)
                val type = value?.javaClass?.simpleName ?: "null"
                values[key] = "$value ($type)"
            }

            logManager?.canbus(
                msg = "Incoming Intent: $action",
                level = "DEBUG",
                data = values.mapValues { it.value }
            )
            
            _events.tryEmit(intent)

            if (action == "android.car.action.CAR_KEY") {
                val key = intent.getIntExtra("key", 0)
                if (key != 0) {
                    val button = intent.getIntExtra("button", 0)
                    val repeatCount = intent.getIntExtra("repeatCount", 0)
                    
                    val keyEvent = CanbusKeyEvent(key, button, repeatCount)
                    _keyEvents.tryEmit(keyEvent)

                    // If there is a trigger specifically for this key, consume it
                    if (triggerManager?.hasCustomTriggerForKey(keyEvent) == true) {
                        if (isOrderedBroadcast) {
                            abortBroadcast()
                            logManager?.canbus(
                                msg = "Aborted broadcast for custom-handled key",
                                data = mapOf("key" to key.toString())
                            )
                        }
                        return // Don't continue to handleIntent which updates generic state
                    }
                }
            }

            handleIntent(intent)
        }
    }

    init {
        registerReceiver()
    }

    fun setTriggerManager(manager: TriggerManager) {
        triggerManager = manager
    }

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            priority = IntentFilter.SYSTEM_HIGH_PRIORITY

            // Standard & Common Canbus Boxes
            addAction("android.car.action.ACC_STATE")
            addAction("android.car.action.BRAKE_STATE")
            addAction("android.car.action.CANBUS_SPEED")
            addAction("android.car.action.CANBUS_RPM")
            addAction("android.car.action.OUT_TEMP")
            addAction("android.car.action.CAR_KEY")
            addAction("android.car.action.MCU_KEY")
            addAction("android.car.action.CAR_MODE")
            addAction("android.car.action.BACK_CAR_SETTING_STATE")
            addAction("android.car.action.CANBUS_ID_CHANGED")
            addAction("android.car.action.CANBUS_UI_CHANGED")
            addAction("android.car.action.ILL_STATE")
            addAction("android.car.action.FACTORY_SETTING_CHANGED")
            
            // System Events
            addAction("android.car.action.ENTER_SLEEP")
            addAction("android.car.action.EXIT_SLEEP")
            addAction("android.car.action.POWER_STATE")
            addAction("android.car.action.POWER_KEY")
            addAction("android.car.action.TURN_OFF_SCREEN")
            addAction("android.car.action.TURN_ON_SCREEN")
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction("android.car.action.CAR_BOOT_COMPLETED")
            addAction("android.car.action.CAR_SERVICE_STARTED")

            // System & Video Events
            addAction("android.car.action.CAR_APP_INIT_COMPLETED")
            addAction("android.car.action.SYSTEM_FIRST_BOOTED")
            addAction("android.car.action.DEFAULT_HOME_CHANGED")
            
            // Key, Media, Bluetooth and Gesture Events
            addAction("android.car.action.MEDIA_BUTTON")
            addAction("android.car.action.MEDIA_CMD")
            addAction("android.car.action.EQ_SETTING_CHANGED")
            addAction("android.car.action.LOUD_SETTING_CHANGED")
            addAction("android.car.action.BEEP")
            addAction("android.car.action.SHOW_AUDIO_PANEL")
            addAction("android.car.action.CAR_VOLUME_STATE_CHANGED")
            addAction("android.car.action.BT_A2DP_STATE_CHANGED")
            addAction("android.car.action.BT_HFP_STATE_CHANGED")
            addAction("android.car.action.BT_PB_STATE_CHANGED")
            addAction("android.car.action.BT_POWER_STATE_CHANGED")
            addAction("android.car.action.BT_TEL_STATE")
            addAction("android.car.action.BT_TYPE_CHANGED")
            addAction("android.car.action.360_ENTER_EXIT_STATE")
            addAction("android.car.action.BACKCAR_REMOTE_UI_RESUMED")
            addAction("android.car.action.RESUMED_ACTIVITY_NAME")
            addAction("android.car.action.STATUS_BAR_CLICK")
            addAction("android.car.action.GESTURE_SWIPE_FROM_BOTTOM")
            addAction("android.car.action.GESTURE_SWIPE_FROM_LEFT")
            addAction("android.car.action.GESTURE_SWIPE_FROM_RIGHT")

            // Door, Climate, ZLink, Radio and Arm State Actions
            addAction("android.car.action.DOOR_INFO")
            addAction("android.car.action.CLIMATE_INFO")
            addAction("com.zjinnova.zlink")
            addAction("android.car.action.RADIO_SERVICE")
            addAction("android.car.action.NOTIFY_ARM_STATE")

            // Canbus Request Actions
            addAction("request.canbus.set_air_info")
            addAction("request.canbus.set_door_info")
            addAction("request.canbus.set_lr_reverse")
            addAction("request.canbus.set_steer_info")

            addAction("com.syu.canbus.GENERIC")
            addAction("com.fyt.boot.AC_INFO")
            addAction("android.intent.action.CAR_CONTROL_EVENT")
            
            // Common Alternative Actions
            addAction("broadcast.main.canbus")
            addAction("broadcast.main.info")
            
            // Specific Protocol V1 Events
            addAction("ttyv1.anwuyou_back_car_state")
            addAction("ttyv1.anwuyou_steering_wheel_angle")
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            logManager?.canbus("Registered Canbus receiver for FULL discovery")
        } catch (e: Exception) {
            logManager?.canbus("Failed to register discovery receiver", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            logManager?.canbus("Failed to unregister Canbus receiver", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    private fun handleIntent(intent: Intent) {
            val action = intent.action ?: return
            
            when (action) {
                // --- System Sleep / Wake ---
                "android.car.action.ENTER_SLEEP", Intent.ACTION_SCREEN_OFF -> {
                    logManager?.canbus("System Sleep: ENTER")
                    _state.update { it.copy(isSleeping = true) }
                }
                "android.car.action.EXIT_SLEEP", "android.car.action.CAR_BOOT_COMPLETED", "android.car.action.CAR_SERVICE_STARTED", Intent.ACTION_SCREEN_ON -> {
                    logManager?.canbus("System Sleep: EXIT", data = mapOf("action" to action))
                    _state.update { it.copy(isSleeping = false) }
                }

                // --- Vehicle Status ---
                "android.car.action.ILL_STATE" -> {
                    val isIlluminationOn = parseBooleanState(intent, "current_state")
                    logManager?.canbus("Illumination State", data = mapOf("on" to isIlluminationOn.toString()))
                    _state.update { it.copy(isLightOn = isIlluminationOn) }
                }
                "android.car.action.CAR_MODE" -> {
                    val mode = intent.getIntExtra("mode", 0)
                    logManager?.canbus("Car Mode Changed", data = mapOf("mode" to mode.toString()))
                    _state.update { it.copy(drivingMode = mode) }
                }
                "android.car.action.BRAKE_STATE" -> {
                    val isBreaking = parseBooleanState(intent, "current_state")
                    logManager?.canbus("Brake State", "DEBUG", mapOf("active" to isBreaking.toString()))
                    _state.update { it.copy(brakeState = isBreaking) }
                }
                "android.car.action.ACC_STATE" -> {
                    val isIgnitionOn = parseBooleanState(intent, "current_state")
                    logManager?.canbus("ACC State Changed", data = mapOf("on" to isIgnitionOn.toString()) + allExtrasToMap(intent))
                    _state.update { it.copy(isAccOn = isIgnitionOn) }
                }
                "android.car.action.CANBUS_RPM" -> {
                    val rpm = getAnyNumber(intent, "canbus_rpm").toInt()
                    logManager?.canbus("RPM Update", "DEBUG", mapOf("rpm" to rpm.toString()))
                    _state.update { it.copy(rpm = rpm) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_RPM, rpm.toFloat())
                }
                "android.car.action.CANBUS_SPEED" -> {
                    val speed = getAnyNumber(intent, "canbus_speed").toInt()
                    val isImperial = intent.getBooleanExtra("speed_unit_imperial", false)
                    logManager?.canbus("Speed Update", "DEBUG", mapOf("speed" to speed.toString(), "imperial" to isImperial.toString()))
                    _state.update { it.copy(speed = speed, speedUnitImperial = isImperial) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_SPEED, speed.toFloat())
                }
                "android.car.action.OUT_TEMP" -> {
                    val temp = getAnyNumber(intent, "out_temp")
                    logManager?.canbus("Temperature Update", data = mapOf("temp" to temp.toString()))
                    _state.update { it.copy(outTemp = temp) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_OUT_TEMP, temp)
                }

                // --- Door & Doors / Trunk ---
                "android.car.action.DOOR_INFO" -> {
                    val fl = parseBooleanState(intent, "door_front_left", "arg_boolean", false)
                    val fr = parseBooleanState(intent, "door_front_right", "arg_boolean1", false)
                    val bl = parseBooleanState(intent, "door_back_left", "arg_boolean2", false)
                    val br = parseBooleanState(intent, "door_back_right", "arg_boolean3", false)
                    val hood = parseBooleanState(intent, "door_hood", "arg_boolean5", false)
                    val trunk = parseBooleanState(intent, "door_trunk", "arg_boolean4", false)

                    logManager?.canbus("Door Update", data = mapOf(
                        "FL" to fl.toString(), "FR" to fr.toString(), "BL" to bl.toString(), "BR" to br.toString(),
                        "Hood" to hood.toString(), "Trunk" to trunk.toString()
                    ))

                    _state.update { it.copy(
                        doorFrontLeft = fl,
                        doorFrontRight = fr,
                        doorBackLeft = bl,
                        doorBackRight = br,
                        doorHood = hood,
                        doorTrunk = trunk
                    ) }
                }

                // --- Door Requests ---
                 "request.canbus.set_door_info" -> {
                    val fl = parseBooleanState(intent, "door_front_left", "arg_boolean", false)
                    val fr = parseBooleanState(intent, "door_front_right", "arg_boolean1", false)
                    val bl = parseBooleanState(intent, "door_back_left", "arg_boolean2", false)
                    val br = parseBooleanState(intent, "door_back_right", "arg_boolean3", false)
                    val hood = parseBooleanState(intent, "door_hood", "arg_boolean5", false)
                    val trunk = parseBooleanState(intent, "door_trunk", "arg_boolean4", false)
                     
                     logManager?.canbus("Door Request Update", data = mapOf(
                        "FL" to fl.toString(), "FR" to fr.toString(), "BL" to bl.toString(), "BR" to br.toString(),
                        "Hood" to hood.toString(), "Trunk" to trunk.toString()
                     ))

                     _state.update { it.copy(
                         doorFrontLeft = fl, doorFrontRight = fr,
                         doorBackLeft = bl, doorBackRight = br,
                         doorHood = hood, doorTrunk = trunk
                     )}
                 }

                // --- Climate ---
                "android.car.action.CLIMATE_INFO" -> {
                    val acOn = parseBooleanState(intent, "climate_ac_state")
                    val temp = intent.getFloatExtra("climate_temp", 0.0f)
                    val fan = intent.getIntExtra("climate_fan_speed", 0)
                    val autoOn = parseBooleanState(intent, "climate_auto")
                    val recirc = parseBooleanState(intent, "climate_recirculation")
                    val windMode = intent.getIntExtra("climate_wind_mode", 0)
                    
                    logManager?.canbus("Climate Update", data = mapOf("ac" to acOn.toString(), "temp" to temp.toString()))
                    
                    _state.update { it.copy(
                        acEnabled = acOn, acTemperature = temp, fanSpeed = fan,
                        isAutoMode = autoOn, isRecirculation = recirc, windMode = windMode
                    )}
                }
                "request.canbus.set_air_info" -> {
                    val acOn = parseBooleanState(intent, "swipe_panel_air_ac")
                    val tempStr = intent.getStringExtra("swipe_panel_air_left_temp")
                    val temp = tempStr?.replace("°C", "")?.replace(" ", "")?.toFloatOrNull() ?: 0.0f
                    val fan = intent.getIntExtra("swipe_panel_air_wind_speed", 0)
                    
                    logManager?.canbus("Air Request Update", data = mapOf("ac" to acOn.toString(), "temp" to temp.toString()))
                    
                     _state.update { it.copy(
                        acEnabled = acOn, acTemperature = temp, fanSpeed = fan
                    )}
                }

                // --- ZLINK status ---
                "com.zjinnova.zlink" -> {
                    val status = intent.getStringExtra("status") ?: "DISCONNECTED"
                    logManager?.canbus("ZLink Status", data = mapOf("status" to status))
                    _state.update { it.copy(zlinkStatus = status, zlinkPhoneMode = intent.getStringExtra("phoneMode") ?: "") }
                }
                "android.car.action.RADIO_SERVICE" -> {
                    val cmd = intent.getStringExtra("radio_cmd")
                    logManager?.canbus("Radio Service Cmd", data = mapOf("cmd" to (cmd ?: "null")))
                    
                    if (cmd == "ta_state_on") {
                         _state.update { it.copy(radioTaActive = true) }
                    } else if (cmd == "ta_state_off") {
                         _state.update { it.copy(radioTaActive = false) }
                    }
                }

                // --- Arming State ---
                "android.car.action.NOTIFY_ARM_STATE" -> {
                    val state = intent.getIntExtra("arm_state", 0)
                    logManager?.canbus("Arm State Changed", data = mapOf("state" to state.toString()))
                    _state.update { it.copy(armState = state) }
                }

                // --- Reverse Gear ---
                "android.car.action.BACK_CAR_SETTING_STATE" -> {
                       val isReversing = parseBooleanState(intent, "current_state")
                       logManager?.canbus("Reverse State", data = mapOf("active" to isReversing.toString()) + allExtrasToMap(intent))
                       _state.update { it.copy(isReverse = isReversing) }
                }

                else -> {
                    // Log everything else for discovery
                    logManager?.canbus("Unhandled Filtered Action", "DEBUG", mapOf("action" to action) + allExtrasToMap(intent))
                }
            }
    }

    fun sendBcButton(buttonCode: Int) {
        try {
            val intent = Intent("broadcast.car_original.to_canbus.button_request").apply {
                putExtra("key_code", 6)
                putExtra("button_state", buttonCode)
            }
            context.sendBroadcast(intent)
            
            // Release the button again after a press
            if (buttonCode != 0) {
                val clearIntent = Intent("broadcast.car_original.to_canbus.button_request").apply {
                    putExtra("key_code", 6)
                    putExtra("button_state", 0)
                }
                context.sendBroadcast(clearIntent)
            }
            
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending BC button", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun sendRawCommand(cmd: Int, extCmd: Int = 0) {
        try {
            val intent = Intent("android.car.action.CMD_TO_CAR_SERVICE")
            intent.putExtra("__cmd", cmd)
            intent.putExtra("__ext_cmd", extCmd)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending raw command", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun sendAirSwitch() {
        try {
            val intent = Intent("android.car.action_REQUEST_AIR_SWITCH")
            context.sendBroadcast(intent)
            logManager?.canbus("Sent air switch request")
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending air switch request", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun sendAcTemperature(temperature: Float) {
        try {
            val intent = Intent("android.car.action.CMD_TO_CAR_SERVICE")
            intent.putExtra("__cmd", 0)
            intent.putExtra("__ext_cmd", temperature.toInt())
            context.sendBroadcast(intent)
            logManager?.canbus("Sent AC temperature", data = mapOf("temp" to temperature.toString()))
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending AC temperature", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun reboot() {
        try {
            val intent = Intent("com.syu.androidheadunit.action.REBOOT")
            context.sendBroadcast(intent)
            val systemReboot = Intent("android.intent.action.REBOOT")
            context.sendBroadcast(systemReboot)
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending reboot", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun refresh() {
        try {
            val intent = Intent("com.syu.androidheadunit.action.REFRESH")
            context.sendBroadcast(intent)
            
            // Car Service Started
            val carSvcInfo = Intent("android.car.action.CAR_SERVICE_STARTED")
            context.sendBroadcast(carSvcInfo)
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending CAN refresh", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    private fun getAnyNumber(intent: Intent, key: String, default: Float = 0.0f): Float {
        val extras = intent.extras ?: return default
        val value = extras.get(key) ?: return default
        return when (value) {
            is Float -> value
            is Int -> value.toFloat()
            is Double -> value.toFloat()
            is Long -> value.toFloat()
            is String -> value.replace("°C", "").replace(" ", "").toFloatOrNull() ?: default
            else -> default
        }
    }

    private fun parseBooleanState(intent: Intent, primaryKey: String, fytKey: String? = null, useFytFallback: Boolean = true): Boolean {
        val keys = mutableListOf(primaryKey)
        if (fytKey != null) keys.add(fytKey)
        if (useFytFallback) {
            keys.add("arg_int")
            keys.add("arg_boolean")
        }

        for (key in keys) {
            val value = intent.extras?.get(key)
            if (value != null) {
                val isTrue = when (value) {
                    is Boolean -> value
                    is Int -> value == 1
                    is Number -> value.toInt() == 1
                    is String -> value.equals("true", ignoreCase = true) || value == "1"
                    else -> false
                }
                if (isTrue) return true
            }
        }
        return false
    }

    private fun allExtrasToMap(intent: Intent): Map<String, String> {
        val map = mutableMapOf<String, String>()
        intent.extras?.keySet()?.forEach { key ->
            val value = intent.extras?.get(key)
            map[key] = value?.toString() ?: "null"
        }
        return map
    }
}
