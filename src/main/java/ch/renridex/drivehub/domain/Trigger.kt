package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Nested trigger types each carry an identifier, a desired state and a list of actions.
/**
 * Being sealed lets kotlinx serialization pick the subclass from that discriminator.
 *
 * Serialized polymorphically: each subclass's SerialName is written as the type discriminator, so
 * renaming one stops previously stored triggers from decoding.
 *
 * Being sealed lets kotlinx.serialization find subtypes without a registered module.
 *
 * Sealed so kotlinx.serialization can pick the subclass from the type discriminator.
 *
 * Each subclass's SerialName is written as the type discriminator, so renaming one stops stored
 * triggers from deserializing.
 *
 * Subclasses are tagged by their SerialName, so renaming one stops previously serialized triggers
 * from decoding.
 */
@Serializable
sealed class Trigger {
    /**
     * Abstract so each subclass overrides it as a constructor property, which serializes it with
     * that subclass's own fields.
     *
     * Every subtype must override id and actions.
     */
    abstract val id: String
    abstract val actions: List<Action>

    companion object {}

    /**
     * The serial name, not the class name, tags encoded data; changing it breaks decoding.
     */
    @Serializable
    @SerialName("app_start_trigger")
    data class AppStartTrigger(
        override val id: String,
        val packageName: String,
        override val actions: List<Action>
    ) : Trigger()

    /**
     * SerialName values are the JSON type discriminators, so renaming one stops previously saved
     * triggers from decoding.
     */
    @Serializable
    @SerialName("battery_trigger")
    data class BatteryTrigger(
        override val id: String,
        val operator: String,
        val level: Int,
        val requireCharging: Boolean? = null,
        override val actions: List<Action>,
    ) : Trigger()

    @Serializable
    @SerialName("canbus_boolean_trigger")
    data class CanbusBooleanTrigger(
        override val id: String,
        val property: String,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

    /**
     * JSON type discriminator for this subclass; changing it breaks decoding of already stored
     * triggers.
     */
    @SerialName("canbus_event_trigger")
    @Serializable
    data class CanbusEventTrigger(
        override val id: String,
        val action: String,
        val extraKey: String? = null,
        val extraValue: String? = null,
        override val actions: List<Action>,
    ) : Trigger()

    /**
     * Trigger on a canbus key event.
     * [keyCode] is the key to react to.
     * [buttonState] optionally restricts the button state the trigger reacts to.
     */
    @Serializable
    @SerialName("canbus_key_trigger")
    data class CanbusKeyTrigger(
        override val id: String,
        val keyCode: Int,
        val buttonState: Int? = null,
        /** Whether the trigger reacts to a long press. */
        val longPress: Boolean = false,
        override val actions: List<Action>
    ) : Trigger()

    /**
     * Trigger on a canbus value condition.
     * [property] is the canbus field that is compared.
     * [operator] names the comparison applied against [value].
     */
    @Serializable
    @SerialName("canbus_value_trigger")
    data class CanbusValueTrigger(
        override val id: String,
        val property: String,
        val operator: String,
        val value: Float,
        override val actions: List<Action>
    ) : Trigger()

    /**
     * The SerialName strings identify the subtype in serialized data; renaming one stops
     * previously saved triggers from decoding.
     */
    @Serializable
    @SerialName("connection_state_trigger")
    data class ConnectionStateTrigger(
        override val id: String,
        val connectionType: String,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

    @Serializable
    @SerialName("headphone_trigger")
    data class HeadphoneTrigger(
        override val id: String,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

    /**
     * The SerialName below is the stored type tag, so changing it stops saved triggers from
     * decoding.
     */
    @Serializable
    @SerialName("media_playing_trigger")
    public data class MediaPlayingTrigger(
        override val id: String,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

    @Serializable
    @SerialName("media_state_trigger")
    public data class MediaStateValueTrigger(
        override val id: String,
        val field: String,
        val operator: String,
        val value: String,
        override val actions: List<Action>,
    ) : Trigger()

    @Serializable
    @SerialName("mqtt_connection_trigger")
    data class MqttConnectionTrigger(
        override val id: String,
        val desiredState: Boolean,
        override val actions: List<Action>
    ) : Trigger()

    @Serializable
    @SerialName("obd_value_trigger")
    data class OBDValueTrigger(
        override val id: String,
        val pid: String,
        val operator: String,
        val value: Float,
        override val actions: List<Action>,
    ) : Trigger()

    /**
     * The SerialName strings identify each subtype in serialized data, so renaming one stops
     * previously stored triggers from deserializing.
     */
    @Serializable
    @SerialName("obd_connection_trigger")
    data class ObdConnectionTrigger(
        override val id: String,
        val desiredStatus: String,
        override val actions: List<Action>
    ) : Trigger()

    @Serializable
    @SerialName("orientation_trigger")
    data class OrientationTrigger(
        override val id: String,
        val desiredOrientation: String,
        override val actions: List<Action>
    ) : Trigger()

    /**
     * The SerialName strings are the polymorphic type tags in serialized data, so renaming one
     * stops previously saved triggers from decoding.
     */
    @Serializable
    @SerialName("screen_state_trigger")
    data class ScreenStateTrigger(
        override val id: String,
        val desiredState: Boolean,
        override val actions: List<Action>
    ) : Trigger() {
        companion object {}
    }

    @Serializable
    @SerialName("sun_trigger")
    data class SunTrigger(
        override val id: String,
        val phase: String,
        override val actions: List<Action>
    ) : Trigger() {
        companion object {}
    }

    @Serializable
    @SerialName("system_start_trigger")
    data class SystemStartTrigger(
            override val id: String,
            override val actions: List<Action>
    ) : Trigger()

    /**
     * Times and days may be omitted from input and then decode as null and an empty list.
     */
    @Serializable
    @SerialName("time_trigger")
    data class TimeTrigger(
            override val id: String,
            val startTime: String? = null,
            val endTime: String? = null,
            val daysOfWeek: List<Int> = emptyList(),
            override val actions: List<Action>
    ) : Trigger()

    /**
     * Serialized with type tag "trigger_group"; renaming it stops earlier encoded groups from
     * decoding.
     */
    @Serializable
    @SerialName("trigger_group")
    data class TriggerGroup(
        override val id: String,
        val triggers: List<Trigger>,
        val logicOperator: String,
        override val actions: List<Action>
    ) : Trigger()

    /**
     * "weather_trigger" is the JSON type discriminator for this subclass; changing it stops
     * previously saved triggers from decoding.
     */
    @Serializable
    @SerialName("weather_trigger")
    data class WeatherTrigger(
        override val id: String,
        val condition: String? = null,
        val temperatureOperator: String? = null,
        val temperatureValue: Float? = null,
        override val actions: List<Action>
    ) : Trigger()

    /** Trigger on wifi network */
    @Serializable
    @SerialName("wifi_trigger")
    data class WifiTrigger(
        override val id: String,
        val ssid: String? = null,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

}
