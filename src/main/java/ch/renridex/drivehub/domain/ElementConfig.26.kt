package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Element-specific configuration based on element type.
 */
@Serializable
sealed class ElementConfig {

    /**
     * The "text" name is written as the type discriminator, so renaming it stops existing saved
     * configs from decoding. Fields missing from stored data take these defaults.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val line1: String = "{title}",
        val line2: String = "{artist}",
        val size1: Int = 18,
        val size2: Int = 14,
        val color1: Long? = null,   // Color value, null when unset
        val color2: Long? = null,   // Color value, null when unset
        val fontFamily1: String? = null,
        val fontFamily2: String? = null,
        val fontStyle1: String = "NORMAL",
        val fontStyle2: String = "NORMAL",
        val alignment: String = "CENTER",
        val actions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * A null color means unset, not black.
     */
    @Serializable
    @SerialName("status_icon")
    data class StatusIcon(
        val color: Long? = null,    // Color value, null when unset
        val size: Int = 24
    ) : ElementConfig()

    /**
     * Same rule: keep "shortcuts" stable.
     */
    @Serializable
    @SerialName("shortcuts")
    data class Shortcuts(
        val maxVisible: Int = 8,    // Maximum shortcuts to display
        val iconSize: Int = 48
    ) : ElementConfig()

}
