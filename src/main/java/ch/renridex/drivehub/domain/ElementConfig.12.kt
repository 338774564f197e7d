package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {
    companion object

    /**
     * Serialized JSON tags this subtype as "map", so renaming it breaks decoding existing JSON;
     * defaults fill absent fields.
     */
    @Serializable
    @SerialName("map")
    data class Map(
        val title: String = "Map",
        val zoomLevel: Float = 15f,
        val isTrafficEnabled: Boolean = true,
        val provider: String = "GOOGLE",
        val mapType: String = "NORMAL",
        val themeMode: String = "AUTO",
        val showOverlayButton: Boolean = false,
        val overlayButtonX: Float = 0.8f,
        val overlayButtonY: Float = 0.8f,
        val overlayButtonActions: List<Action> = emptyList()
    ) : ElementConfig()

}
