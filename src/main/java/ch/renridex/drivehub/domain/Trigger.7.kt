package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is written as the type discriminator, so renaming one stops stored
 * triggers from deserializing.
 */
@Serializable
sealed class Trigger {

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

}
