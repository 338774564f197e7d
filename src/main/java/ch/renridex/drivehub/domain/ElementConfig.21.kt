package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The type tag is stored in serialized configs, so changing it breaks decoding them. Missing
     * fields decode to these defaults.
     */
    @Serializable
    @SerialName("plex_browser")
    data class PlexBrowser(
        val libraryFilter: String? = null,
        val hideHeader: Boolean = false,
        val showLabels: Boolean = true,
        val gridColumns: Int = 3,
        val cornerRadius: Int = 12,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions:   List<Action> = emptyList(),
    ) : ElementConfig()
}
