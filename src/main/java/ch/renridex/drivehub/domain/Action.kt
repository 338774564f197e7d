/*
 * Declares every action kind as a subclass of one serializable sealed class, so
 * kotlinx.serialization can encode and decode a stored action polymorphically by its SerialName
 * tag. Subclasses with no parameters are data objects and are stored as their tag alone.
 * Properties with defaults may be left out of the JSON, while properties without defaults must be
 * present or decoding fails. ConditionalAction holds lists of Action, so one stored action can
 * contain a whole tree of further actions.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An action run by a trigger or an element (see trigger/ActionExecutor.runAction). Actions are
 * stored inside trigger and element JSON, so each SerialName is a stored type tag; renaming one
 * stops saved actions from decoding. A null field means "keep" or "toggle", as the executor says.
 */
@Serializable
sealed class Action {

    /**
     * Both fields are required in the JSON. The target is found by element title, so the action
     * depends on that title staying the same.
     */
    @Serializable
    @SerialName("switch_page")
    data class SwitchPage(
        val targetElementTitle: String,
        val pageIndex: Int
    ) : Action()

    @Serializable
    @SerialName("switch_layout")
    data class SwitchLayout(
        val layoutName: String
    ) : Action()

    /**
     * The property name package_name is used as the JSON key exactly as written, so renaming it
     * breaks decoding just as renaming a tag would. Its null default lets stored JSON omit the
     * key.
     */
    @Serializable
    @SerialName("switch_media_source")
    data class SwitchMediaSource(
        val sourceId: String,
        val package_name: String? = null
    ) : Action()

    /**
     * Every property has a default, so stored JSON can carry any subset. For example, an action
     * holding only visible=false decodes with x, y, width and height all null.
     */
    @Serializable
    @SerialName("update_element")
    data class UpdateElement(
        val targetElementTitle: String,
        val x: Float? = null,
        val y: Float? = null,
        val width: Float? = null,
        val height: Float? = null,
        val visible: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("play_radio")
    data class PlayRadio(
        val stationId: Long
    ) : Action()

    @Serializable
    @SerialName("play_tv")
    data class PlayTv(
        val stationId: Long
    ) : Action()

    @Serializable
    @SerialName("play_video")
    data class PlayVideo(
        val videoId: Long
    ) : Action()

    @Serializable
    @SerialName("media_control")
    data class MediaControl(
        val command: String
    ) : Action()

    @Serializable
    @SerialName("play_music")
    data class PlayMusic(
        val package_name: String? = null
    ) : Action()

    @Serializable
    @SerialName("open_screen")
    data class OpenScreen(
        val route: String
    ) : Action()

    @Serializable
    @SerialName("toggle_mqtt")
    data class ToggleMqtt(
        val enabled: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("toggle_navi_voice")
    data class ToggleNaviVoice(
        val enabled: Boolean? = null
    ) : Action()

    /**
     * As a data object this decodes to the single shared instance, and it gets a readable toString
     * and equality without needing any fields.
     */
    @Serializable
    @SerialName("reset_obd_peaks")
    data object ResetObdPeaks : Action()

    /**
     * Only the tag send_canbus_button is stored, so the class name SendBcButton can change freely
     * while the tag cannot.
     */
    @Serializable
    @SerialName("send_canbus_button")
    data class SendBcButton(
        val buttonCode: Int
    ) : Action()

    /**
     * Neither integer has a default, so JSON missing either one throws during decoding instead of
     * sending a partial command.
     */
    @Serializable
    @SerialName("send_canbus_command")
    data class SendCanbusCommand(
        val command: Int,
        val extCommand: Int
    ) : Action()

    @Serializable
    @SerialName("open_media_player")
    data object OpenMediaPlayer : Action()

    @Serializable
    @SerialName("open_engineer_shell")
    data object OpenEngineerShell : Action()

    @Serializable
    @SerialName("toggle_fullscreen")
    data object ToggleFullscreen : Action()

    @Serializable
    @SerialName("open_app")
    data class OpenApp(
        val packageName: String
    ) : Action()

    @Serializable
    @SerialName("start_voice_control")
    data object StartVoiceControl : Action()

    @Serializable
    @SerialName("stop_voice_control")
    data object StopVoiceControl : Action()

    /**
     * None of the three fields has a default, so stored JSON must include stream, level and
     * showUi.
     */
    @Serializable
    @SerialName("set_volume")
    data class SetVolume(
        val stream: String,
        val level: Int,
        val showUi: Boolean
    ) : Action()

    /**
     * Stream and direction are free-form strings that are not checked here; any value decodes, and
     * its meaning is left to whoever runs the action.
     */
    @Serializable
    @SerialName("adjust_volume")
    data class AdjustVolume(
        val stream: String,
        val direction: String,
        val steps: Int,
        val showUi: Boolean
    ) : Action()

    @Serializable
    @SerialName("set_mute")
    data class SetMute(
        val stream: String,
        val muted: Boolean
    ) : Action()

    @Serializable
    @SerialName("set_brightness")
    data class SetBrightness(
        val percent: Int
    ) : Action()

    @Serializable
    @SerialName("set_immersive")
    data class SetImmersive(
        val enabled: Boolean
    ) : Action()

    @Serializable
    @SerialName("set_theme")
    data class SetTheme(
        val mode: String
    ) : Action()

    @Serializable
    @SerialName("show_toast")
    data class ShowToast(
        val message: String,
        val longDuration: Boolean
    ) : Action()

    @Serializable
    @SerialName("set_driving_mode")
    data class SetDrivingMode(
        val mode: String
    ) : Action()

    /**
     * Each setting is nullable with a default, so one action can change only the settings it
     * names, for example only fanSpeed.
     */
    @Serializable
    @SerialName("set_ac")
    data class SetAc(
        val enabled: Boolean? = null,
        val temperature: Float? = null,
        val fanSpeed: Int? = null,
        val recirculation: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("toggle_wifi")
    data class ToggleWifi(
        val enabled: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("toggle_bluetooth")
    data class ToggleBluetooth(
        val enabled: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("toggle_hotspot")
    data class ToggleHotspot(
        val enabled: Boolean? = null
    ) : Action()

    @Serializable
    @SerialName("sync_layouts")
    data object SyncLayouts : Action()

    @Serializable
    @SerialName("set_sdvc")
    data class SetSdvc(
        val enabled: Boolean? = null,
        val strength: Float? = null,
        val maxGain: Int? = null
    ) : Action()

    @Serializable
    @SerialName("set_preferred_media_player")
    data class SetPreferredMediaPlayer(
        val packageName: String? = null
    ) : Action()

    /**
     * The delay is held as a Long in milliseconds, so values beyond the Int range still decode.
     */
    @Serializable
    @SerialName("wait")
    data class Wait(
        val milliseconds: Long
    ) : Action()

    /**
     * thenActions and elseActions decode through the same polymorphic tags as top-level actions,
     * so branches can nest further conditionals. Both default to empty, so a stored condition may
     * carry only one branch. The comparison value is always stored as a String, whatever the
     * field's type.
     */
    @Serializable
    @SerialName("conditional_action")
    data class ConditionalAction(
        val field: String,
        val operator: String,
        val value: String,
        val thenActions: List<Action> = emptyList(),
        val elseActions: List<Action> = emptyList()
    ) : Action()

    @Serializable
    @SerialName("set_wallpaper")
    data class SetWallpaper(
        val identifier: String
    ) : Action()

    @Serializable
    @SerialName("refresh_obd")
    data object RefreshObd : Action()

    @Serializable
    @SerialName("reboot_canbus")
    data object RebootCanbus : Action()

    /**
     * Extras are typed as Map<String, String>, so every extra value is stored and decoded as a
     * string. Only action is required.
     */
    @Serializable
    @SerialName("send_intent")
    data class SendIntent(
        val action: String,
        val packageName: String? = null,
        val extras: Map<String, String> = emptyMap()
    ) : Action()

    /**
     * Title and message are required, while channelId may be omitted from the stored JSON.
     */
    @Serializable
    @SerialName("send_notification")
    data class SendNotification(
        val title: String,
        val message: String,
        val channelId: String = ""
    ) : Action()
}
