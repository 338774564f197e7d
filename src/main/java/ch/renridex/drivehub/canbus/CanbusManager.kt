/*
 * Listens for head-unit and vehicle broadcasts, turns them into observable Kotlin flows, and sends
 * command broadcasts back out. One receiver, registered at construction, does three things with
 * each Intent: it forwards every Intent to events, pulls car key presses into keyEvents, and
 * passes the rest to handleIntent. handleIntent folds known actions into an immutable CanbusState
 * exposed as state, and mirrors RPM, speed and outside temperature into ObdRepository. A
 * TriggerManager supplied later can claim a key, so that the key skips state handling and, for
 * ordered broadcasts, does not reach lower-priority receivers. The send methods only fire
 * broadcasts and log failures; they do not write state themselves.
 */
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

/**
 * logManager is optional; when it is null, every log call is skipped through ?. while the flows
 * and state still update normally.
 */
class CanbusManager(
    private val context: Context,
    private val obdRepository: ObdRepository,
    private val logManager: LogManager? = null
) {
    /**
     * Null until setTriggerManager is called. While it is null, the hasCustomTriggerForKey check
     * yields null, which is not == true, so every key falls through to handleIntent.
     */
    private var triggerManager: TriggerManager? = null

    /**
     * Holds the latest merged snapshot. Each branch in handleIntent writes it through update,
     * which reruns the copy lambda if another thread changed the value in between, so concurrent
     * writers do not lose each other's fields.
     */
    private val _state = MutableStateFlow(ch.renridex.drivehub.canbus.CanbusState())
    val state: StateFlow<ch.renridex.drivehub.canbus.CanbusState> = _state.asStateFlow()

    /**
     * No replay and 10 extra slots. tryEmit drops an event when no collector is subscribed. It
     * also drops one when subscribers exist but all 10 slots are still full, because the default
     * overflow policy makes tryEmit return false instead of suspending.
     */
    private val _keyEvents = MutableSharedFlow<CanbusKeyEvent>(extraBufferCapacity = 10)
    val keyEvents: SharedFlow<CanbusKeyEvent> = _keyEvents.asSharedFlow()

    /**
     * Raw feed of every received Intent. It is emitted before any key consumption, so collectors
     * also see keys that a trigger claims. The drop rules match keyEvents, with 20 buffer slots.
     */
    private val _events = MutableSharedFlow<Intent>(extraBufferCapacity = 20)
    val events: SharedFlow<Intent> = _events.asSharedFlow()

    /**
     * Runs on the main thread for each matching broadcast, in this order: log, publish the raw
     * event, extract a key, optionally consume it, then update state.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            
            // The placeholder only names a missing action for the log; handleIntent below still
            // returns early when the action is null.
            val action = intent.action ?: "UNKNOWN_ACTION"
            val bundle = intent.extras
            val values = mutableMapOf<String, String>()
            // Builds a debug view of each extra as its value plus its runtime class name. For
            // example, an Int 5 becomes "5 (Integer)" and a null value becomes "null (null)".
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
            
            // The return value is ignored, so a dropped emission does not stop the key and state
            // handling below.
            _events.tryEmit(intent)

            if (action == CanbusConstants.ACTION_CAR_KEY) {
                // A key extra of 0, or a missing one, yields 0 and skips key-event extraction
                // entirely, so the intent goes straight to handleIntent.
                val key = intent.getIntExtra(CanbusConstants.EXTRA_KEY, 0)
                if (key != 0) {
                    // Button and repeat count both default to 0 when absent, so a key event can
                    // carry a real key with button 0.
                    val button = intent.getIntExtra("button", 0)
                    val repeatCount = intent.getIntExtra(CanbusConstants.EXTRA_REPEAT_COUNT, 0)
                    
                    val keyEvent = CanbusKeyEvent(key, button, repeatCount)
                    _keyEvents.tryEmit(keyEvent)

                    // If there is a trigger specifically for this key, consume it
                    if (triggerManager?.hasCustomTriggerForKey(keyEvent) == true) {
                        // abortBroadcast only applies to ordered broadcasts, where the high filter
                        // priority lets this receiver run before others. For a normal broadcast
                        // the key is still kept out of state handling, but other receivers still
                        // get it.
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

            // ACTION_CAR_KEY has no branch in handleIntent, so unconsumed keys end up in its else
            // branch and are logged as unhandled actions with their extras.
            handleIntent(intent)
        }
    }

    /**
     * Registration is a side effect of construction. Each new instance adds another receiver,
     * which stays active until unregisterReceiver is called on that instance.
     */
    init {
        registerReceiver()
    }

    /**
     * Can be called at any time. Keys that arrive before the first call go through state handling,
     * and a later call replaces the earlier manager.
     */
    fun setTriggerManager(manager: TriggerManager) {
        triggerManager = manager
    }

    /**
     * Puts every action into one filter, so any of them reaches the same onReceive. An action
     * added here without a matching branch in handleIntent is only logged.
     */
    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            // Priority only decides delivery order among receivers of ordered broadcasts, and that
            // order is what lets abortBroadcast in onReceive hold the broadcast back from others.
            priority = IntentFilter.SYSTEM_HIGH_PRIORITY

            // Standard & Common Canbus Boxes
            addAction(CanbusConstants.ACTION_ACC_STATE)
            addAction(CanbusConstants.ACTION_BRAKE_STATE)
            addAction(CanbusConstants.ACTION_CANBUS_SPEED)
            addAction(CanbusConstants.ACTION_CANBUS_RPM)
            addAction(CanbusConstants.ACTION_OUT_TEMP)
            addAction(CanbusConstants.ACTION_CAR_KEY)
            addAction(CanbusConstants.ACTION_MCU_KEY)
            addAction(CanbusConstants.ACTION_CAR_MODE)
            addAction(CanbusConstants.ACTION_BACK_CAR_SETTING_STATE)
            addAction(CanbusConstants.ACTION_CANBUS_ID_CHANGED)
            addAction(CanbusConstants.ACTION_CANBUS_UI_CHANGED)
            addAction(CanbusConstants.ACTION_ILL_STATE)
            addAction(CanbusConstants.ACTION_FACTORY_SETTING_CHANGED)
            
            // System Events
            addAction(CanbusConstants.ACTION_ENTER_SLEEP)
            addAction(CanbusConstants.ACTION_EXIT_SLEEP)
            addAction(CanbusConstants.ACTION_POWER_STATE)
            addAction(CanbusConstants.ACTION_POWER_KEY)
            addAction(CanbusConstants.ACTION_TURN_OFF_SCREEN)
            addAction(CanbusConstants.ACTION_TURN_ON_SCREEN)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(CanbusConstants.ACTION_CAR_BOOT_COMPLETED)
            addAction(CanbusConstants.ACTION_CAR_SERVICE_STARTED)

            // System & Video Events
            addAction(CanbusConstants.ACTION_CAR_APP_INIT_COMPLETED)
            addAction(CanbusConstants.ACTION_SYSTEM_FIRST_BOOTED)
            addAction(CanbusConstants.ACTION_DEFAULT_HOME_CHANGED)
            
            // Key, Media, Bluetooth and Gesture Events
            addAction(CanbusConstants.ACTION_MEDIA_BUTTON)
            addAction(CanbusConstants.ACTION_MEDIA_CMD)
            addAction(CanbusConstants.ACTION_EQ_SETTING_CHANGED)
            addAction(CanbusConstants.ACTION_LOUD_SETTING_CHANGED)
            addAction(CanbusConstants.ACTION_BEEP)
            addAction(CanbusConstants.ACTION_SHOW_AUDIO_PANEL)
            addAction(CanbusConstants.ACTION_CAR_VOLUME_STATE_CHANGED)
            addAction(CanbusConstants.ACTION_BT_A2DP_STATE_CHANGED)
            addAction(CanbusConstants.ACTION_BT_HFP_STATE_CHANGED)
            addAction(CanbusConstants.ACTION_BT_PB_STATE_CHANGED)
            addAction(CanbusConstants.ACTION_BT_POWER_STATE_CHANGED)
            addAction(CanbusConstants.ACTION_BT_TEL_STATE)
            addAction(CanbusConstants.ACTION_BT_TYPE_CHANGED)
            addAction(CanbusConstants.ACTION_360_ENTER_EXIT_STATE)
            addAction(CanbusConstants.ACTION_BACKCAR_REMOTE_UI_RESUMED)
            addAction(CanbusConstants.ACTION_RESUMED_ACTIVITY_NAME)
            addAction(CanbusConstants.ACTION_STATUS_BAR_CLICK)
            addAction(CanbusConstants.ACTION_GESTURE_SWIPE_FROM_BOTTOM)
            addAction(CanbusConstants.ACTION_GESTURE_SWIPE_FROM_LEFT)
            addAction(CanbusConstants.ACTION_GESTURE_SWIPE_FROM_RIGHT)

            // Door, Climate, ZLink, Radio and Arm State Actions
            addAction(CanbusConstants.ACTION_DOOR_INFO)
            addAction(CanbusConstants.ACTION_CLIMATE_INFO)
            addAction(CanbusConstants.ACTION_ZLINK)
            addAction(CanbusConstants.ACTION_RADIO_SERVICE)
            addAction(CanbusConstants.ACTION_NOTIFY_ARM_STATE)

            // Canbus Request Actions
            addAction(CanbusConstants.ACTION_CANBUS_REQ_SET_AIR_INFO)
            addAction(CanbusConstants.ACTION_CANBUS_REQ_SET_DOOR_INFO)
            addAction(CanbusConstants.ACTION_CANBUS_REQ_SET_LR_REVERSE)
            addAction(CanbusConstants.ACTION_CANBUS_REQ_SET_STEER_INFO)

            // These are matched as literal strings. handleIntent switches on CanbusConstants
            // values, so these actions go through its else branch and are logged with their
            // extras, unless their text equals one of those constants.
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
            // From API 33 on, the flagged overload is used; RECEIVER_EXPORTED lets broadcasts sent
            // by other apps be delivered to this receiver.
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

    /**
     * Unregistering a receiver that is not registered, such as on a second call or after a failed
     * registration, throws; the exception is logged instead of propagated. Nothing re-registers
     * the receiver, so the instance cannot receive broadcasts afterwards.
     */
    fun unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            logManager?.canbus("Failed to unregister Canbus receiver", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Maps each known action to its state fields. Each branch replaces only its own fields, so
     * values set by other actions persist across updates.
     */
    private fun handleIntent(intent: Intent) {
            val action = intent.action ?: return
            
            when (action) {
                // --- System Sleep / Wake ---
                CanbusConstants.ACTION_ENTER_SLEEP, Intent.ACTION_SCREEN_OFF -> {
                    logManager?.canbus("System Sleep: ENTER")
                    _state.update { it.copy(isSleeping = true) }
                }
                // Any of four wake-like signals clears sleep. One of them is the service-started
                // action, which refresh also broadcasts.
                CanbusConstants.ACTION_EXIT_SLEEP, CanbusConstants.ACTION_CAR_BOOT_COMPLETED, CanbusConstants.ACTION_CAR_SERVICE_STARTED, Intent.ACTION_SCREEN_ON -> {
                    logManager?.canbus("System Sleep: EXIT", data = mapOf("action" to action))
                    _state.update { it.copy(isSleeping = false) }
                }

                // --- Vehicle Status ---
                CanbusConstants.ACTION_ILL_STATE -> {
                    // With the default fallback, parseBooleanState also checks the two generic arg
                    // extras, so a generic arg of 1 can turn the light on even when the primary
                    // key says false.
                    val isIlluminationOn = parseBooleanState(intent, CanbusConstants.EXTRA_CURRENT_STATE)
                    logManager?.canbus("Illumination State", data = mapOf("on" to isIlluminationOn.toString()))
                    _state.update { it.copy(isLightOn = isIlluminationOn) }
                }
                CanbusConstants.ACTION_CAR_MODE -> {
                    // A missing mode extra gives 0, which overwrites any earlier driving mode.
                    val mode = intent.getIntExtra(CanbusConstants.EXTRA_MODE, 0)
                    logManager?.canbus("Car Mode Changed", data = mapOf("mode" to mode.toString()))
                    _state.update { it.copy(drivingMode = mode) }
                }
                CanbusConstants.ACTION_BRAKE_STATE -> {
                    val isBreaking = parseBooleanState(intent, CanbusConstants.EXTRA_CURRENT_STATE)
                    logManager?.canbus("Brake State", "DEBUG", mapOf("active" to isBreaking.toString()))
                    _state.update { it.copy(brakeState = isBreaking) }
                }
                CanbusConstants.ACTION_ACC_STATE -> {
                    val isIgnitionOn = parseBooleanState(intent, CanbusConstants.EXTRA_CURRENT_STATE)
                    // allExtrasToMap is added on the right, so an extra literally named on
                    // replaces the parsed value, but only in the log map; state still gets the
                    // parsed value.
                    logManager?.canbus("ACC State Changed", data = mapOf("on" to isIgnitionOn.toString()) + allExtrasToMap(intent))
                    _state.update { it.copy(isAccOn = isIgnitionOn) }
                }
                CanbusConstants.ACTION_CANBUS_RPM -> {
                    // The value is truncated toward zero, so 812.7 becomes 812. A missing or
                    // unparseable extra yields 0, which is still written to both state and the
                    // repository.
                    val rpm = getAnyNumber(intent, CanbusConstants.EXTRA_CANBUS_RPM).toInt()
                    logManager?.canbus("RPM Update", "DEBUG", mapOf("rpm" to rpm.toString()))
                    _state.update { it.copy(rpm = rpm) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_RPM, rpm.toFloat())
                }
                CanbusConstants.ACTION_CANBUS_SPEED -> {
                    val speed = getAnyNumber(intent, CanbusConstants.EXTRA_CANBUS_SPEED).toInt()
                    // The unit flag defaults to false. The speed number is stored unconverted,
                    // whichever unit the flag reports.
                    val isImperial = intent.getBooleanExtra(CanbusConstants.EXTRA_SPEED_UNIT_IMPERIAL, false)
                    logManager?.canbus("Speed Update", "DEBUG", mapOf("speed" to speed.toString(), "imperial" to isImperial.toString()))
                    _state.update { it.copy(speed = speed, speedUnitImperial = isImperial) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_SPEED, speed.toFloat())
                }
                CanbusConstants.ACTION_OUT_TEMP -> {
                    // The value stays a Float, so a string such as "-3.5 °C" becomes -3.5 once the
                    // unit and spaces are stripped.
                    val temp = getAnyNumber(intent, CanbusConstants.EXTRA_OUT_TEMP)
                    logManager?.canbus("Temperature Update", data = mapOf("temp" to temp.toString()))
                    _state.update { it.copy(outTemp = temp) }
                    obdRepository.updateObdParameter(OBDParameter.CAN_OUT_TEMP, temp)
                }

                // --- Door & Doors / Trunk ---
                CanbusConstants.ACTION_DOOR_INFO -> {
                    // Door reads pass false for the fallback, so only the named door key and its
                    // positional arg key are checked. The hood reads ARG_BOOLEAN5 and the trunk
                    // reads ARG_BOOLEAN4.
                    val fl = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_FRONT_LEFT, CanbusConstants.EXTRA_ARG_BOOLEAN, false)
                    val fr = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_FRONT_RIGHT, CanbusConstants.EXTRA_ARG_BOOLEAN1, false)
                    val bl = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_BACK_LEFT, CanbusConstants.EXTRA_ARG_BOOLEAN2, false)
                    val br = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_BACK_RIGHT, CanbusConstants.EXTRA_ARG_BOOLEAN3, false)
                    val hood = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_HOOD, CanbusConstants.EXTRA_ARG_BOOLEAN5, false)
                    val trunk = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_TRUNK, CanbusConstants.EXTRA_ARG_BOOLEAN4, false)

                    logManager?.canbus("Door Update", data = mapOf(
                        "FL" to fl.toString(), "FR" to fr.toString(), "BL" to bl.toString(), "BR" to br.toString(),
                        "Hood" to hood.toString(), "Trunk" to trunk.toString()
                    ))

                    // All six doors are overwritten together, so a door missing from the intent is
                    // stored as closed.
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
                 CanbusConstants.ACTION_CANBUS_REQ_SET_DOOR_INFO -> {
                    // Parsed and stored exactly like ACTION_DOOR_INFO, so a request broadcast also
                    // changes the stored door state.
                    val fl = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_FRONT_LEFT, CanbusConstants.EXTRA_ARG_BOOLEAN, false)
                    val fr = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_FRONT_RIGHT, CanbusConstants.EXTRA_ARG_BOOLEAN1, false)
                    val bl = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_BACK_LEFT, CanbusConstants.EXTRA_ARG_BOOLEAN2, false)
                    val br = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_BACK_RIGHT, CanbusConstants.EXTRA_ARG_BOOLEAN3, false)
                    val hood = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_HOOD, CanbusConstants.EXTRA_ARG_BOOLEAN5, false)
                    val trunk = parseBooleanState(intent, CanbusConstants.EXTRA_DOOR_TRUNK, CanbusConstants.EXTRA_ARG_BOOLEAN4, false)
                     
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
                CanbusConstants.ACTION_CLIMATE_INFO -> {
                    val acOn = parseBooleanState(intent, CanbusConstants.EXTRA_CLIMATE_AC_STATE)
                    // getFloatExtra returns 0.0 when the extra is absent or stored with another
                    // type, for example as an Int.
                    val temp = intent.getFloatExtra(CanbusConstants.EXTRA_CLIMATE_TEMP, 0.0f)
                    val fan = intent.getIntExtra(CanbusConstants.EXTRA_CLIMATE_FAN_SPEED, 0)
                    val autoOn = parseBooleanState(intent, CanbusConstants.EXTRA_CLIMATE_AUTO)
                    val recirc = parseBooleanState(intent, CanbusConstants.EXTRA_CLIMATE_RECIRCULATION)
                    val windMode = intent.getIntExtra(CanbusConstants.EXTRA_CLIMATE_WIND_MODE, 0)
                    
                    logManager?.canbus("Climate Update", data = mapOf("ac" to acOn.toString(), "temp" to temp.toString()))
                    
                    _state.update { it.copy(
                        acEnabled = acOn, acTemperature = temp, fanSpeed = fan,
                        isAutoMode = autoOn, isRecirculation = recirc, windMode = windMode
                    )}
                }
                CanbusConstants.ACTION_CANBUS_REQ_SET_AIR_INFO -> {
                    // The default fallback is on here, so the generic arg extras can also switch
                    // the AC flag on.
                    val acOn = parseBooleanState(intent, "swipe_panel_air_ac")
                    val tempStr = intent.getStringExtra("swipe_panel_air_left_temp")
                    // Strips the unit and spaces, so "22.5 °C" becomes 22.5; null or unparseable
                    // text yields 0.0. Only the left temperature is read.
                    val temp = tempStr?.replace("°C", "")?.replace(" ", "")?.toFloatOrNull() ?: 0.0f
                    val fan = intent.getIntExtra("swipe_panel_air_wind_speed", 0)
                    
                    logManager?.canbus("Air Request Update", data = mapOf("ac" to acOn.toString(), "temp" to temp.toString()))
                    
                     // Auto mode, recirculation and wind mode keep their previous values, because
                     // only three fields are copied.
                     _state.update { it.copy(
                        acEnabled = acOn, acTemperature = temp, fanSpeed = fan
                    )}
                }

                // --- ZLINK status ---
                CanbusConstants.ACTION_ZLINK -> {
                    // A missing status falls back to DISCONNECTED, and a missing phone mode falls
                    // back to an empty string.
                    val status = intent.getStringExtra(CanbusConstants.EXTRA_STATUS) ?: "DISCONNECTED"
                    logManager?.canbus("ZLink Status", data = mapOf("status" to status))
                    _state.update { it.copy(zlinkStatus = status, zlinkPhoneMode = intent.getStringExtra(CanbusConstants.EXTRA_PHONE_MODE) ?: "") }
                }
                CanbusConstants.ACTION_RADIO_SERVICE -> {
                    val cmd = intent.getStringExtra(CanbusConstants.EXTRA_RADIO_CMD)
                    logManager?.canbus("Radio Service Cmd", data = mapOf("cmd" to (cmd ?: "null")))
                    
                    // Only these two exact commands change radioTaActive; any other command, or a
                    // null one, is only logged.
                    if (cmd == "ta_state_on") {
                         _state.update { it.copy(radioTaActive = true) }
                    } else if (cmd == "ta_state_off") {
                         _state.update { it.copy(radioTaActive = false) }
                    }
                }

                // --- Arming State ---
                CanbusConstants.ACTION_NOTIFY_ARM_STATE -> {
                    // A missing arm-state extra yields 0.
                    val state = intent.getIntExtra(CanbusConstants.EXTRA_ARM_STATE, 0)
                    logManager?.canbus("Arm State Changed", data = mapOf("state" to state.toString()))
                    _state.update { it.copy(armState = state) }
                }

                // --- Reverse Gear ---
                CanbusConstants.ACTION_BACK_CAR_SETTING_STATE -> {
                       // All extras are appended to the log so that unfamiliar reverse payloads
                       // can be inspected.
                       val isReversing = parseBooleanState(intent, CanbusConstants.EXTRA_CURRENT_STATE)
                       logManager?.canbus("Reverse State", data = mapOf("active" to isReversing.toString()) + allExtrasToMap(intent))
                       _state.update { it.copy(isReverse = isReversing) }
                }

                else -> {
                    // Log everything else for discovery
                    logManager?.canbus("Unhandled Filtered Action", "DEBUG", mapOf("action" to action) + allExtrasToMap(intent))
                }
            }
    }

    /**
     * Sends a press and then, for any code other than BC_BTN_RELEASE, an immediate release with
     * the same key code, so callers need not release the button themselves. Passing BC_BTN_RELEASE
     * sends only that one broadcast. If the first send throws, the release is skipped.
     */
    fun sendBcButton(buttonCode: Int) {
        try {
            val intent = Intent(CanbusConstants.ACTION_SEND_BUTTON_REQUEST).apply {
                putExtra(CanbusConstants.EXTRA_KEY_CODE, CanbusConstants.CMD_BOARD_COMPUTER_BUTTON)
                putExtra(CanbusConstants.EXTRA_BUTTON_STATE, buttonCode)
            }
            context.sendBroadcast(intent)
            
            // Release the button again after a press
            if (buttonCode != CanbusConstants.BC_BTN_RELEASE) {
                val clearIntent = Intent(CanbusConstants.ACTION_SEND_BUTTON_REQUEST).apply {
                    putExtra(CanbusConstants.EXTRA_KEY_CODE, CanbusConstants.CMD_BOARD_COMPUTER_BUTTON)
                    putExtra(CanbusConstants.EXTRA_BUTTON_STATE, CanbusConstants.BC_BTN_RELEASE)
                }
                context.sendBroadcast(clearIntent)
            }
            
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending BC button", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * A generic command channel: extCmd defaults to 0, and nothing is logged when the send
     * succeeds.
     */
    fun sendRawCommand(cmd: Int, extCmd: Int = 0) {
        try {
            val intent = Intent(CanbusConstants.ACTION_CMD_TO_CAR_SERVICE)
            intent.putExtra(CanbusConstants.EXTRA_CMD, cmd)
            intent.putExtra(CanbusConstants.EXTRA_EXT_CMD, extCmd)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending raw command", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    fun sendAirSwitch() {
        try {
            val intent = Intent(CanbusConstants.ACTION_REQUEST_AIR_SWITCH)
            context.sendBroadcast(intent)
            logManager?.canbus("Sent air switch request")
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending air switch request", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Uses command 0 and carries the temperature in extCmd. toInt truncates, so 22.5 is sent as 22
     * and 18.9 as 18.
     */
    fun sendAcTemperature(temperature: Float) {
        try {
            val intent = Intent(CanbusConstants.ACTION_CMD_TO_CAR_SERVICE)
            intent.putExtra(CanbusConstants.EXTRA_CMD, 0)
            intent.putExtra(CanbusConstants.EXTRA_EXT_CMD, temperature.toInt())
            context.sendBroadcast(intent)
            logManager?.canbus("Sent AC temperature", data = mapOf("temp" to temperature.toString()))
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending AC temperature", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Sends two reboot broadcasts in order. If the second one throws, the first has already gone
     * out, and the exception is only logged.
     */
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

    /**
     * The second broadcast uses an action this manager's own receiver is registered for. If it is
     * delivered back, handleIntent clears isSleeping, just as for a real service start.
     */
    fun refresh() {
        try {
            val intent = Intent("com.syu.androidheadunit.action.REFRESH")
            context.sendBroadcast(intent)
            
            // Car Service Started
            val carSvcInfo = Intent(CanbusConstants.ACTION_CAR_SERVICE_STARTED)
            context.sendBroadcast(carSvcInfo)
        } catch (e: Exception) {
            logManager?.canbus("ERROR sending CAN refresh", "ERROR", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Accepts the extra in any common numeric type or as text. For example, Long 3000 gives 3000.0
     * and "21 °C" gives 21.0. Missing extras, Boolean values, other types and unparseable text all
     * give default.
     */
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

    /**
     * Checks keys in the order primaryKey, fytKey, then the two generic arg keys when
     * useFytFallback is set, and returns true at the first truthy value. A false value does not
     * stop the search, so any later true key wins; only all-false or all-missing keys give false.
     */
    private fun parseBooleanState(intent: Intent, primaryKey: String, fytKey: String? = null, useFytFallback: Boolean = true): Boolean {
        val keys = mutableListOf(primaryKey)
        if (fytKey != null) keys.add(fytKey)
        if (useFytFallback) {
            keys.add(CanbusConstants.EXTRA_ARG_INT)
            keys.add(CanbusConstants.EXTRA_ARG_BOOLEAN)
        }

        for (key in keys) {
            val value = intent.extras?.get(key)
            if (value != null) {
                // For Int, only 1 counts as true. Other numbers are truncated first, so 1.9 counts
                // as true while 2 and 0 count as false. Strings count as true for true in any case
                // or for 1.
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

    /**
     * Flattens extras to strings for logging. When this map is merged with + on the right, its
     * keys replace same-named entries from the left side.
     */
    private fun allExtrasToMap(intent: Intent): Map<String, String> {
        val map = mutableMapOf<String, String>()
        intent.extras?.keySet()?.forEach { key ->
            val value = intent.extras?.get(key)
            map[key] = value?.toString() ?: "null"
        }
        return map
    }
}
