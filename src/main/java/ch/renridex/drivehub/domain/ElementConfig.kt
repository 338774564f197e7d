package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The SerialName is the stored type tag, so renaming it stops existing data from decoding;
     * absent fields take these defaults.
     */
    @Serializable
    @SerialName("action_button")
    data class ActionButton(
        val actions: List<Action> = emptyList(),
        val label: String = "Action",
        val icon: String? = null,
        val iconColor: Long? = null,
        val iconSize: Int = 48,
        val design: String = "CLASSIC",
        val showLabel: Boolean = true,
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()

}
