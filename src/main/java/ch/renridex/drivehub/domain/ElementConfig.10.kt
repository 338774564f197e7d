package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base class for element-specific configurations
 */
@Serializable
sealed class ElementConfig {
    /**
     * Icon-specific configuration
     */
    @Serializable
    @SerialName("icon")
    data class Icon(
        // Icon source
        val sourceType: String = "WEATHER_CONDITION",
        val customPath: String? = null,  // Path to custom icon file

        // Icon properties
        val size: Int = 48,
        val tint: Long? = null,  // Optional tint color
        val fallbackIcon: String? = null,  // Fallback icon identifier

        // Positioning
        val alignment: String = "CENTER"
    ) : ElementConfig()

}
