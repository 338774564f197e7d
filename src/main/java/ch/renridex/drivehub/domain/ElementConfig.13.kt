package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * "media" is the serialized type tag; renaming it breaks decoding saved configs.
     */
    @Serializable
    @SerialName("media")
    data class Media(
        val showTitle: Boolean = true,
        val playerPackage: String? = null,
        val actions: List<Action> = emptyList(),
    ) : ElementConfig()
}
