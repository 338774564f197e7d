/*
 * Holds per-element settings as a serializable sealed hierarchy, so a list of mixed elements can
 * be encoded and decoded polymorphically.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx.serialization find every subclass at compile time and tag each with
 * its SerialName.
 */
@Serializable
sealed class ElementConfig {
    /**
     * Every property has a default, so an empty object decodes to a labelled "circle" button with
     * fontSize 14, iconSize 48 and cornerRadius 24.
     */
    @Serializable
    @SerialName("app_button")
    data class AppButton(
        val packageName: String? = null,
        val className: String? = null,
        val showLabel: Boolean = true,
        val customLabel: String? = null,
        val design: String = "circle",
        val backgroundColor: Long? = null,
        val iconColor: Long? = null,
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "normal",
        val alignment: String = "center",
        val iconSize: Int = 48,
        val cornerRadius: Int = 24
    ) : ElementConfig()

}
