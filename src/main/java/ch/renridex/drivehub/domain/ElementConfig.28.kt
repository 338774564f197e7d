package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * A TV-station button. [stationId] is the chosen station, or null when
     * none is set.
     */
    @SerialName("tv_station_button")
    @Serializable
    data class TvStationButton(
        val stationId: Long? = null,
        /** Packed colour value, null when none is set. */
        val color: Long? = null,
        val showLabel: Boolean = true,
        val iconSize: Int = 32,
    ) : ElementConfig()

}
