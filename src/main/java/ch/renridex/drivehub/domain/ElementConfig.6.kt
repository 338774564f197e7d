package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subclasses encode polymorphically, and fields missing from the input take their declared
 * defaults.
 */
@Serializable
sealed class ElementConfig {

    /**
     * This name is written into the encoded data, so changing it stops older data from decoding,
     * while renaming the class does not.
     */
    @Serializable
    @SerialName("assistant_button")
    data class AssistantButton(
        // Appearance Control
        val iconColor: Long? = null,
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        
        // Behavior
        val voiceStartMode: String = "AUTO_TRY_ALL",
        val actions: List<Action> = emptyList(),

        // Text style
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val iconSize: Int = 48,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()
}
