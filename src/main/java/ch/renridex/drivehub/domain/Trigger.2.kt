package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx serialization pick the subclass from that discriminator.
 */
@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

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

}
