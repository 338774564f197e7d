package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subclasses are tagged by their SerialName, so renaming one stops previously serialized triggers
 * from decoding.
 */
@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

    companion object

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
}
