package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

    companion object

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
}
