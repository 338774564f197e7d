package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so subclasses decode polymorphically without manual registration.
 */
@Serializable
sealed class ElementConfig {

    /**
     * The "tv_stations_list" type tag is stored in the JSON; changing it breaks decoding existing
     * configs.
     */
    @Serializable
    @SerialName("tv_stations_list")
    data class TvStationsList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()
}
