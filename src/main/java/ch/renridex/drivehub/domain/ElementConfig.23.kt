package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The serial name is the JSON type discriminator; missing fields decode to these defaults.
     */
    @Serializable
    @SerialName("radio_stations_list")
    data class RadioStationsList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()
}
