package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {

    companion object {}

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
}
