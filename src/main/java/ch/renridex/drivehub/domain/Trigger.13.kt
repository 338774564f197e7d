package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

    /** Trigger on wifi network */
    @Serializable
    @SerialName("wifi_trigger")
    data class WifiTrigger(
        override val id: String,
        val ssid: String? = null,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

}
