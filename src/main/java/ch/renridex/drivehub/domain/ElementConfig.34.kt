package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The "videos_list" type tag identifies this variant in serialized data; renaming it breaks
     * decoding.
     */
    @Serializable
    @SerialName("videos_list")
    data class VideosList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()
}
