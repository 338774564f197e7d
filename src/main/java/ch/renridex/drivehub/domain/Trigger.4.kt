package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized polymorphically: each subclass's SerialName is written as the type discriminator, so
 * renaming one stops previously stored triggers from decoding.
 */
@Serializable
sealed class Trigger {
    /**
     * Abstract so each subclass overrides it as a constructor property, which serializes it with
     * that subclass's own fields.
     */
    abstract val id: String
    abstract val actions: List<Action>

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

}
