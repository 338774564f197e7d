package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype is encoded with a type discriminator taken from its SerialName.
 */
@Serializable
sealed class ElementConfig {
    /**
     * Renaming this SerialName breaks decoding stored configs; defaults fill missing fields.
     */
    @Serializable
    @SerialName("app_drawer_button")
    data class AppDrawerButton(
        val iconColor: Long? = null,        // Hexadezimal als Long
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        val iconSize: Int = 48,             // Icon-Größe
        val textColor: Long? = null,        // Hexadezimal als Long
        val fontSize: Int = 14,
        val fontFamily: String? = null,     // Schriftart
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
    ) : ElementConfig()
}
