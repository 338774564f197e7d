package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * "video_player" is the serialized type tag; renaming it stops existing JSON from decoding.
     * Absent fields take these defaults.
     */
    @Serializable
    @SerialName("video_player")
    data class VideoPlayer(
        val showControls: Boolean = false,
        val autoPlay: Boolean = true,
        val cornerRadius: Int = 16,
        val useMirror: Boolean = false,
        val contentScale: String = "ZOOM",
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()

}
