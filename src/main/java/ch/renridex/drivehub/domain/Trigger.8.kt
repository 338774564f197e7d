package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Nested trigger types each carry an identifier, a desired state and a list of actions.
@Serializable
sealed class Trigger {
    /**
     * Every subtype must override id and actions.
     */
    abstract val id: String
    abstract val actions: List<Action>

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

}
