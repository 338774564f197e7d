package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx.serialization find subtypes without a registered module.
 */
@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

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
}
