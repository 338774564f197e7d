package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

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

}
