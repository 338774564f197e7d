package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Trigger {
    abstract val id: String
    abstract val actions: List<Action>

    /**
     * "weather_trigger" is the JSON type discriminator for this subclass; changing it stops
     * previously saved triggers from decoding.
     */
    @Serializable
    @SerialName("weather_trigger")
    data class WeatherTrigger(
        override val id: String,
        val condition: String? = null,
        val temperatureOperator: String? = null,
        val temperatureValue: Float? = null,
        override val actions: List<Action>
    ) : Trigger()
}
