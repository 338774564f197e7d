package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The "clock" tag, not the class name, identifies this variant in serialized data; changing it
     * breaks stored configs.
     */
    @Serializable
    @SerialName("clock")
    data class Clock(
        val showSeconds: Boolean = false,
        val use24h: Boolean = true,
        val textColor: Long? = null,
        val fontSize: Int = 48,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val dateFontSize: Int = 24,
        val dateFontFamily: String? = null,
        val dateFontStyle: String = "NORMAL",
    ) : ElementConfig()
}
