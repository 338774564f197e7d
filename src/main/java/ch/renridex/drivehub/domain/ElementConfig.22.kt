package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subclasses are encoded with their SerialName as discriminator; renaming one breaks decoding of
 * existing data.
 */
@Serializable
sealed class ElementConfig {
    // Configuration for displaying a radio station as a button
    @Serializable
    @SerialName("radio_station_button")
    data class RadioStationButton(
        val stationId: Long? = null,
        val color: Long? = null,
        val showLabel: Boolean = true,
        val iconSize: Int = 32
    ) : ElementConfig()

}
