package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {
    /**
     * The SerialName value is stored as the type discriminator; renaming it stops previously saved
     * configs from decoding.
     */
    @Serializable
    @SerialName("driving_mode_selector")
    data class DrivingModeSelector(
        val showLabels: Boolean = true,
        val orientation: String = "HORIZONTAL",
        val design: String = "CLASSIC",
        val fontSize: Int = 12,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    @Serializable
    @SerialName("group")
    data class Group(
        val children: List<LauncherElement> = emptyList(),
        val clipContent: Boolean = false
    ) : ElementConfig()
}
