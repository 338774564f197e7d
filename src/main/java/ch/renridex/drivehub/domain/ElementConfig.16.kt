package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized polymorphically: each subclass is written with its SerialName as the type
 * discriminator, so renaming a SerialName stops older serialized data from decoding.
 */
@Serializable
sealed class ElementConfig {

    /**
     * Every property has a default, so decoding accepts input that omits any of them.
     */
    @Serializable
    @SerialName("media_source_button")
    data class MediaSourceButton(
        val sourceId: String? = null,
        val targetPackage: String? = null,
        val customLabel: String? = null,
        val showLabel: Boolean = true,
        val iconColor: Long? = null,
        val iconSize: Int = 48,
        val design: String = "default",
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "normal",
        val alignment: String = "center",
    ) : ElementConfig()

    /**
     * Like MediaSourceButton, this decodes even with both fields absent, giving 24 bars and a null
     * color.
     */
    @Serializable
    @SerialName("media_visualizer")
    data class MediaVisualizer(
        val barCount: Int = 24,
        val color: Long? = null,
    ) : ElementConfig()
}
