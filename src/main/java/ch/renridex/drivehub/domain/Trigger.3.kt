package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {

    abstract val id: String
    abstract val actions: List<Action>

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
}
