package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable configuration of an element; each subtype is identified by its serial name.
 */
@Serializable
sealed class ElementConfig {

    /**
     * Decoded by the "settings_button" tag, so renaming that tag breaks saved configs; missing
     * fields fall back to these defaults.
     */
    @Serializable
    @SerialName("settings_button")
    data class SettingsButton(
        val iconColor: Long? = null,
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        val iconSize: Int = 48,
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()

}
