package ch.renridex.drivehub.canbus

/**
 * Defines common action and extra names, values and int mapping used in
 * communicating with this app from other apps and system.
 */
object CanbusConstants {

    /**
     * Action to notify that the 360 view has been entered or exited
     */
    const val ACTION_360_ENTER_EXIT_STATE = "android.car.action.360_ENTER_EXIT_STATE"

    /**
     * Action to notify main car app that ACC state has been reported (things power on or power off)
     */
    const val ACTION_ACC_STATE = "android.car.action.ACC_STATE"

    /**
     * Set navigation app usable broadcast
     */
    const val ACTION_AUTONAVI_STANDARD_BROADCAST_SEND = "AUTONAVI_STANDARD_BROADCAST_SEND"

    /**
     * Notifiy main app that Reverse Camera ui is shown
     */
    const val ACTION_BACKCAR_REMOTE_UI_RESUMED = "android.car.action.BACKCAR_REMOTE_UI_RESUMED"

    /**
     * Send information about back car setting changes
     */
    const val ACTION_BACK_CAR_SETTING_STATE = "android.car.action.BACK_CAR_SETTING_STATE"

    /**
     * Change beep status
     */
    const val ACTION_BEEP = "android.car.action.BEEP"

    /**
     * Brake state
     */
    const val ACTION_BRAKE_STATE = "android.car.action.BRAKE_STATE"

    /**
     * Send bluetooth a2dp state changes / bluetooth music
     */
    const val ACTION_BT_A2DP_STATE_CHANGED = "android.car.action.BT_A2DP_STATE_CHANGED"

    /**
     * Hang up phone key pressed
     */
    const val ACTION_BT_HANGUP = "android.car.action.BT_HANGUP"

    /**
     * Bluetooth HFP connection state changed
     */
    const val ACTION_BT_HFP_STATE_CHANGED = "android.car.action.BT_HFP_STATE_CHANGED"

    /**
     * Bluetooth PB state changed
     */
    const val ACTION_BT_PB_STATE_CHANGED = "android.car.action.BT_PB_STATE_CHANGED"

    /**
     * Bluetooth pickup phone
     */
    const val ACTION_BT_PICKUP = "android.car.action.BT_PICKUP"

    /**
     * Bluetooth power changed
     */
    const val ACTION_BT_POWER_STATE_CHANGED = "android.car.action.BT_POWER_STATE_CHANGED"

    /**
     * Set status of bluetooth telephony
     */
    const val ACTION_BT_TEL_STATE = "android.car.action.BT_TEL_STATE"

    /**
     * Bluetooth type changed
     */
    const val ACTION_BT_TYPE_CHANGED = "android.car.action.BT_TYPE_CHANGED"

    /**
     * Canbus id changed
     */
    const val ACTION_CANBUS_ID_CHANGED = "android.car.action.CANBUS_ID_CHANGED"

    /**
     * Send AC setting (current values). Example:
     *
     * Intent("request.canbus.set_air_info").apply {
     *    putExtra("climate_ac_state", 1)
     *    putExtra("climate_auto", 0)
     *    putExtra("climate_fan_speed", 2)
     *    putExtra("climate_recirculation", 0)
     *    putExtra("climate_temp", 18)
     *    putExtra("climate_wind_mode", 1)
     * }
     */
    const val ACTION_CANBUS_REQ_SET_AIR_INFO = "request.canbus.set_air_info"

    /**
     * Send door status to canbus. See EXTRA_DOOR_* keys in this class
     */
    const val ACTION_CANBUS_REQ_SET_DOOR_INFO = "request.canbus.set_door_info"

    /**
     * Unknown broadcast
     */
    const val ACTION_CANBUS_REQ_SET_LR_REVERSE = "request.canbus.set_lr_reverse"

    /**
     * Set steering information
     */
    const val ACTION_CANBUS_REQ_SET_STEER_INFO = "request.canbus.set_steer_info"

    /**
     * Set rpm
     */
    const val ACTION_CANBUS_RPM = "android.car.action.CANBUS_RPM"

    /**
     * Set which canbus is used
     */
    const val ACTION_CANBUS_SELECT = "android.car.action.CANBUS_SELECT"

    /**
     * Speed broadcast
     */
    const val ACTION_CANBUS_SPEED = "android.car.action.CANBUS_SPEED"

    /**
     * Canbus ui changed
     */
    const val ACTION_CANBUS_UI_CHANGED = "android.car.action.CANBUS_UI_CHANGED"

    /**
     * Canbus updater
     */
    const val ACTION_CANBUS_UPDATER = "android.car.action.CANBUS_UPDATER"

    /**
     * Initialize events have completed
     */
    const val ACTION_CAR_APP_INIT_COMPLETED = "android.car.action.CAR_APP_INIT_COMPLETED"

    /**
     * Booting has been completed (car)
     */
    const val ACTION_CAR_BOOT_COMPLETED = "android.car.action.CAR_BOOT_COMPLETED"

    /**
     * Car key event
     */
    const val ACTION_CAR_KEY = "android.car.action.CAR_KEY"

    /**
     * Car mode changed broadcast
     */
    const val ACTION_CAR_MODE = "android.car.action.CAR_MODE"

    /**
     * Main app has been started
     */
    const val ACTION_CAR_SERVICE_STARTED = "android.car.action.CAR_SERVICE_STARTED"

    /**
     * Car volume changed
     */
    const val ACTION_CAR_VOLUME_STATE_CHANGED = "android.car.action.CAR_VOLUME_STATE_CHANGED"

    /**
     * Returns current climate setting broadcast
     */
    const val ACTION_CLIMATE_INFO = "android.car.action.CLIMATE_INFO"

    /**
     * Send system command to car service (main car ui)
     */
    const val ACTION_CMD_TO_CAR_SERVICE = "android.car.action.CMD_TO_CAR_SERVICE"

    /**
     * Command to car service sent from system
     */
    const val ACTION_CMD_TO_CAR_SERVICE_FROM_SYSTEM = "android.car.action.CMD_TO_CAR_SERVICE_FROM_SYSTEM"

    /**
     * Default home app changed
     */
    const val ACTION_DEFAULT_HOME_CHANGED = "android.car.action.DEFAULT_HOME_CHANGED"

    /**
     * Door open or closed
     */
    const val ACTION_DOOR_INFO = "android.car.action.DOOR_INFO"

    /**
     * Car entering sleep mode
     */
    const val ACTION_ENTER_SLEEP = "android.car.action.ENTER_SLEEP"

    /**
     * Change EQ settings
     */
    const val ACTION_EQ_SETTING_CHANGED = "android.car.action.EQ_SETTING_CHANGED"

    /**
     * Exiting sleep mode
     */
    const val ACTION_EXIT_SLEEP = "android.car.action.EXIT_SLEEP"

    /**
     * Factory setting changed
     */
    const val ACTION_FACTORY_SETTING_CHANGED = "android.car.action.FACTORY_SETTING_CHANGED"

    /**
     * Swipe from bottom gesture
     */
    const val ACTION_GESTURE_SWIPE_FROM_BOTTOM = "android.car.action.GESTURE_SWIPE_FROM_BOTTOM"

    /**
     * Swipe from left gesture
     */
    const val ACTION_GESTURE_SWIPE_FROM_LEFT = "android.car.action.GESTURE_SWIPE_FROM_LEFT"

            /**
     * Swipe from right gesture
     */
    const val ACTION_GESTURE_SWIPE_FROM_RIGHT = "android.car.action.GESTURE_SWIPE_FROM_RIGHT"

    /**
     * Illumination state
     */
    const val ACTION_ILL_STATE = "android.car.action.ILL_STATE"

    /**
     * Loudness setting changed
     */
    const val ACTION_LOUD_SETTING_CHANGED = "android.car.action.LOUD_SETTING_CHANGED"

    /**
     * Key actions from steering wheels etc.
     */
    const val ACTION_MCU_KEY = "android.car.action.MCU_KEY"

    /**
     * Media button broadcast
     */
    const val ACTION_MEDIA_BUTTON = "android.car.action.MEDIA_BUTTON"

    /**
     * Media command usually from steering wheel etc. Example:
     * Intent("android.car.action.MEDIA_CMD").apply {
     *      putExtra("key_code", 22)
     * }
     */
    const val ACTION_MEDIA_CMD = "android.car.action.MEDIA_CMD"

    /**
     * Alarm state changed
     */
    const val ACTION_NOTIFY_ARM_STATE = "android.car.action.NOTIFY_ARM_STATE"

    /**
     * One key clean
     */
    const val ACTION_ONE_KEY_CLEAN = "android.car.action.ONE_KEY_CLEAN"

    /**
     * Set external temperature
     */
    const val ACTION_OUT_TEMP = "android.car.action.OUT_TEMP"

    /**
     * Power key is pressed
     */
    const val ACTION_POWER_KEY = "android.car.action.POWER_KEY"

    /**
     * Power state changed
     */
    const val ACTION_POWER_STATE = "android.car.action.POWER_STATE"

    /**
     * Radio command
     */
    const val ACTION_RADIO_SERVICE = "android.car.action.RADIO_SERVICE"

    /**
     * Request to change AC setting:
     *
     * val intent = Intent("android.car.action_REQUEST_AIR_SWITCH").apply {
     *              putExtra("climate_auto", 0)
     *              putExtra("climate_fan_speed", 0)
     *              putExtra("climate_recirculation", 0)
     *              putExtra("climate_temp", 18)
     *              putExtra("climate_wind_mode", 0)
     *              }
     */
    const val ACTION_REQUEST_AIR_SWITCH = "android.car.action_REQUEST_AIR_SWITCH"

    /**
     * Exit screen saver
     */
    const val ACTION_REQUEST_EXIT_SCREEN_SAVER = "android.car.action.REQUEST_EXIT_SCREEN_SAVER"

    /**
     * Request reboot
     */
    const val ACTION_REQUEST_REBOOT = "android.car.action.REQUEST_REBOOT"

    /**
     * Request to car service (or main car app)
     */
    const val ACTION_REQUEST_TO_CAR_SERVICE = "android.car.action.REQUEST_TO_CAR_SERVICE"

    /**
     * Restart camera server
     */
    const val ACTION_RESTART_CAMERA_SERVER = "android.car.action.RESTART_CAMERA_SERVER"

    /**
     * Restart media server
     */
    const val ACTION_RESTART_MEDIA_SERVER = "android.car.action.RESTART_MEDIA_SERVER"

    /**
     * Resumed activity name text send
     */
    const val ACTION_RESUMED_ACTIVITY_NAME = "android.car.action.RESUMED_ACTIVITY_NAME"

    /**
     * Button request sent to canbus
     */
    const val ACTION_SEND_BUTTON_REQUEST = "broadcast.car_original.to_canbus.button_request"

    /**
     * Set boot animation by id
     */
    const val ACTION_SET_BOOT_ANIM_BY_ID = "android.car.action.SET_BOOT_ANIM_BY_ID"

    /**
     * Set logo to be used on boot by id
     */
    const val ACTION_SET_LOGO_BY_ID = "android.car.action.SET_LOGO_BY_ID"

    /**
     * Mute
     */
    const val ACTION_SET_MUTE = "android.car.action.SET_MUTE"

    /**
     * Set system prop (car service)
     */
    const val ACTION_SET_SYSTEM_PROP = "android.car.action.SET_SYSTEM_PROP"

    /**
     * Show audio panel
     */
    const val ACTION_SHOW_AUDIO_PANEL = "android.car.action.SHOW_AUDIO_PANEL"

    /**
     * Show audio panel (user)
     */
    const val ACTION_SHOW_AUDIO_PANEL_USER = "android.car.action.SHOW_AUDIO_PANEL_USER"

    /**
     * Show brightness dialog
     */
    const val ACTION_SHOW_BRIGHTNESS_DIALOG_USER = "com.android.intent.action.SHOW_BRIGHTNESS_DIALOG_USER"

    /**
     * Unknown broadcast
     */
    const val ACTION_SHOW_BT_NEED_CONNECT_DLG = "android.car.action.SHOW_BT_NEED_CONNECT_DLG"

    /**
     * Show GPS volume dialog
     */
    const val ACTION_SHOW_GPS_VOLUME_DIALOG = "android.car.action.SHOW_GPS_VOLUME_DIALOG"

    /**
     * Show or hide navigation
     */
    const val ACTION_SHOW_OR_HIDE_NAVI = "android.car.action.SHOW_OR_HIDE_NAVI"

    /**
     * Launch main app's media panel
     */
    const val ACTION_START_APP_MEDIA = "android.car.action.app.START_APP_MEDIA"

    /**
     * Click happened to status bar
     */
    const val ACTION_STATUS_BAR_CLICK = "android.car.action.STATUS_BAR_CLICK"

    /**
     * Sent on first boot
     */
    const val ACTION_SYSTEM_FIRST_BOOTED = "android.car.action.SYSTEM_FIRST_BOOTED"

    /**
     * Take screenshot
     */
    const val ACTION_TAKE_SCREENSHOT = "android.car.action.TAKE_SCREENSHOT"

    /**
     * Toggle mute
     */
    const val ACTION_TOGGLE_MUTE = "android.car.action.TOGGLE_MUTE"

    /**
     * Turn screen off
     */
    const val ACTION_TURN_OFF_SCREEN = "android.car.action.TURN_OFF_SCREEN"

    /**
     * Turn screen back on
     */
    const val ACTION_TURN_ON_SCREEN = "android.car.action.TURN_ON_SCREEN"

    /**
     * Sets car USB connection mode
     */
    const val ACTION_USB_CONNECTION_MODE = "android.car.action.USB_CONNECTION_MODE"

    /**
     * Voice button press in steering wheel etc.
     */
    const val ACTION_VOICE_BUTTON = "android.car.action.VOICE_BUTTON"

    /**
     * Zlink
     */
    const val ACTION_ZLINK = "com.zjinnova.zlink"

    /**
     * Key constant for keys from steering wheel etc. Used in ACTION_MCU_KEY
     */
    const val EXTRA_KEY = "key"

    /**
     * Extra key for status
     */
    const val EXTRA_STATUS = "status"

    /**
     * Extra key for climate temperature
     */
    const val EXTRA_CLIMATE_TEMP = "climate_temp"

    /**
     * Extra key for climate fan speed
     */
    const val EXTRA_CLIMATE_FAN_SPEED = "climate_fan_speed"

    /**
     * Extra key for climate ac state
     */
    const val EXTRA_CLIMATE_AC_STATE = "climate_ac_state"

    /**
     * Extra key for climate wind mode
     */
    const val EXTRA_CLIMATE_WIND_MODE = "climate_wind_mode"

    /**
     * Extra key for climate recirculation
     */
    const val EXTRA_CLIMATE_RECIRCULATION = "climate_recirculation"

    /**
     * Extra key for climate auto
     */
    const val EXTRA_CLIMATE_AUTO = "climate_auto"

    /**
     * Extra key canbus rpm
     */
    const val EXTRA_CANBUS_RPM = "canbus_rpm"

    /**
     * Extra key canbus speed
     */
    const val EXTRA_CANBUS_SPEED = "canbus_speed"

    /**
     * Extra key door status
     */
    const val EXTRA_DOOR_FRONT_LEFT = "door_front_left"

    /**
     * Extra key door status
     */
    const val EXTRA_DOOR_FRONT_RIGHT = "door_front_right"

    /**
     * Extra key door status
     */
    const val EXTRA_DOOR_BACK_LEFT = "door_back_left"

    /**
     * Extra key door status
     */
    const val EXTRA_DOOR_BACK_RIGHT = "door_back_right"

    /**
     * Extra key door trunk status
     */
    const val EXTRA_DOOR_TRUNK = "door_trunk"

    /**
     * Extra key door hood status
     */
    const val EXTRA_DOOR_HOOD = "door_hood"

    /**
     * Extra key external temperature
     */
    const val EXTRA_OUT_TEMP = "out_temp"

    /**
     * Extra key. Use BC_BTN constants as value
     */
    const val EXTRA_BUTTON = "button"

    /**
     * Extra key for button state
     */
    const val EXTRA_BUTTON_STATE = "button_state"

    /**
     * Extra key. Main app's voice button extra
     */
    const val EXTRA_KEY_CODE = "key_code"

    /**
     * Extra key. Main app's voice button extra
     */
    const val EXTRA_REPEAT_COUNT = "repeatCount"

    /**
     * Extra key for mode
     */
    const val EXTRA_MODE = "mode"

    /**
     * Extra key for imperial speed unit. Value true/false
     */
    const val EXTRA_SPEED_UNIT_IMPERIAL = "speed_unit_imperial"

    /**
     * Extra key to query current state
     */
    const val EXTRA_CURRENT_STATE = "current_state"

    /**
     * Extra key to query last state
     */
    const val EXTRA_LAST_STATE = "last_state"

    /**
     * Extra key to query bluetooth phone mode
     */
    const val EXTRA_PHONE_MODE = "phoneMode"

    /**
     * Extra key for USB mode value
     */
    const val EXTRA_USB_MODE = "usb_mode"

    /**
     * Extra key for activity
     */
    const val EXTRA_ACTIVITY = "activity"

    /**
     * Extra key for additional values
     */
    const val EXTRA_ARM_STATE = "arm_state"

    /**
     * Extra key for additional values
     */
    const val EXTRA_CMD = "__cmd"

    /**
     * Extra key for additional values
     */
    const val EXTRA_EXT_CMD = "__ext_cmd"

    /**
     * Extra key for additional values
     */
    const val EXTRA_RADIO_CMD = "radio_cmd"

    /**
     * Extra key for additional values
     */
    const val EXTRA_VALUE = "value"

    /**
     * Extra key for additional values. Boolean ids at the end...
     */
    const val EXTRA_ARG_BOOLEAN = "arg_boolean"

    /**
     * The numbered keys are separate from the unsuffixed "arg_boolean" key, and numbering starts
     * at 1. Extras are looked up by exact string, so a flag put under "arg_boolean1" is not found
     * under "arg_boolean" or "arg_boolean2".
     */
    const val EXTRA_ARG_BOOLEAN1 = "arg_boolean1"

    /**
     * A flag missing from the intent and read with getBooleanExtra(key, false) comes back false.
     * This looks the same as an explicit false, so a receiver cannot tell "not sent" from "off"
     * unless it checks hasExtra first.
     */
    const val EXTRA_ARG_BOOLEAN2 = "arg_boolean2"

    const val EXTRA_ARG_BOOLEAN3 = "arg_boolean3"

    const val EXTRA_ARG_BOOLEAN4 = "arg_boolean4"

    /**
     * This is the last numbered boolean key. Only the strings "arg_boolean1" to "arg_boolean5" are
     * defined, so a sixth flag needs its own constant rather than a key built from a counter.
     */
    const val EXTRA_ARG_BOOLEAN5 = "arg_boolean5"

    /**
     * Extra key for additional values.
     */
    const val EXTRA_ARG_INT = "arg_int"

    /**
     * Extra key for additional values.
     */
    const val EXTRA_ARG_INT1 = "arg_int1"

    /**
     * Extra key for additional values.
     */
    const val EXTRA_ARG_INT2 = "arg_int2"

    /**
     * Command constant for displaying text on board computer.
     */
    const val CMD_DISPLAY_TEXT = 0

    /**
     * Command constant for board computer buttons. See BC_BTN constants.
     */
    const val CMD_BOARD_COMPUTER_BUTTON = 6

    /**
     * Board computer button values
     */
    const val BC_BTN_RELEASE = 0
    /**
     * Values 1 through 16 each name one button, and BC_BTN_RELEASE (0) names none. If the button
     * is read with getIntExtra and a default of 0, a missing extra cannot be told apart from a
     * release.
     */
    const val BC_BTN_OK = 1
    /**
     * These are const val, so each number is copied into the code that uses it when that code is
     * compiled. Changing a value here means every user must be rebuilt before sender and receiver
     * agree again.
     */
    const val BC_BTN_SETTING = 2
    const val BC_BTN_BC = 3
    const val BC_BTN_LEFT = 4
    /**
     * Left (4) and right (5) are adjacent values. A receiver that steps through buttons by
     * arithmetic would depend on this pairing, so keep them next to each other if they are
     * renumbered.
     */
    const val BC_BTN_RIGHT = 5
    /**
     * This shares the number 6 with CMD_BOARD_COMPUTER_BUTTON. Button values belong in the
     * EXTRA_BUTTON extra. Compared against the command constants instead, 6 would match the board
     * computer button command, and 0 (BC_BTN_RELEASE) would match CMD_DISPLAY_TEXT.
     */
    const val BC_BTN_FM_AM = 6
    /**
     * FM/AM (6) and CD/MP3 (7) sit between the navigation buttons and the presets. Inserting a
     * value here would push every preset up and break the n + 7 rule.
     */
    const val BC_BTN_CD_MP3 = 7
    /**
     * Presets start at 8, so preset n is sent as n + 7: preset 1 is 8, preset 5 is 12 and preset 9
     * is 16. The number itself is what travels in the intent, so keep this offset if presets are
     * added or reordered.
     */
    const val BC_BTN_PRESET_1 = 8
    const val BC_BTN_PRESET_2 = 9
    const val BC_BTN_PRESET_3 = 10
    const val BC_BTN_PRESET_4 = 11
    const val BC_BTN_PRESET_5 = 12
    const val BC_BTN_PRESET_6 = 13
    const val BC_BTN_PRESET_7 = 14
    const val BC_BTN_PRESET_8 = 15
    /**
     * This is the highest button value. Every number from 0 to 16 is used exactly once, so a new
     * button needs a value above 16 to stay distinct.
     */
    const val BC_BTN_PRESET_9 = 16

}
