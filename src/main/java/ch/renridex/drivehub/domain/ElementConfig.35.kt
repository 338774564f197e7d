package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Type-specific configuration for a dashboard element.
 * Uses kotlinx.serialization polymorphic serialization.
 */
@Serializable
sealed class ElementConfig {

    /** Settings for clock elements: face style + optional weather overlay + epoch. */
    @Serializable
    @SerialName("clock")
    data class Clock(
        val face: ClockFace = ClockFace.Digital24h,
        val showWeather: Boolean = false,
        val epochEndMillis: Long? = null,
    ) : ElementConfig()

    /** Settings for crono elements: visual style only. */
    @Serializable
    @SerialName("crono")
    data class Crono(
        val style: String = "MINIMAL",
    ) : ElementConfig()

    /** Settings for weather elements. */
    @Serializable
    @SerialName("weather")
    data class Weather(
        val showCity: Boolean = true,
        val singleLine: Boolean = false,
        val unit: String = "CELSIUS",
        val textColor: Long? = null,
        val fontSize: Int = 16,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val updateIntervalMinutes: Int = 30,
    ) : ElementConfig()

}
