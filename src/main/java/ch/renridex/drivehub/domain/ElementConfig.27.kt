/*
 * Declares a sealed, serializable family of element configurations, so kotlinx.serialization can
 * encode and decode them polymorphically by their serial names.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    @Serializable
    @SerialName("text")
    data class Text(
        val line1: String = "",
        val line2: String = "",
        val size1: Int = 0,
        val size2: Int = 0,
        val color1: Long? = null,
        val color2: Long? = null,
        val fontFamily1: String? = null,
        val fontFamily2: String? = null,
        val fontStyle1: String = "",
        val fontStyle2: String = "",
        val alignment: String = "",
        val actions: List<Action> = emptyList()
    ) : ElementConfig()
}
