package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subclasses serialize polymorphically, and each SerialName is the stored type tag, so renaming
 * one breaks decoding of already saved configs.
 */
@Serializable
sealed class ElementConfig {

    @Serializable
    @SerialName("media_progress")
    data class MediaProgress(
        val barColor: Long? = null,
        val showTimes: Boolean = true,
    ) : ElementConfig()

    /**
     * Fields absent from stored data take these defaults, so any new field needs one to keep older
     * data decoding.
     */
    @Serializable
    @SerialName("media_source_button")
    data class MediaSourceButton(
        val sourceId: String? = null,
        val targetPackage: String? = null,
        val customLabel: String? = null,
        val showLabel: Boolean = true,
        val iconColor: Long? = null,
        val iconSize: Int = 32,
        val design: String = "CLASSIC",
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
    ) : ElementConfig()
}
