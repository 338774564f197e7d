package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /** Rectangle element using a filled color or a gradient */
    @Serializable
    @SerialName("rectangle")
    data class Rectangle(
        val color: Long = 0x40000000,
        val cornerRadius: Int = 12,
        val borderSize: Int = 0,
        val borderColor: Long? = null,
        val useGradient: Boolean = false,
        val gradientEndColor: Long? = 0xFF000000,
        val gradientVertical: Boolean = true
    ) : ElementConfig()

}
