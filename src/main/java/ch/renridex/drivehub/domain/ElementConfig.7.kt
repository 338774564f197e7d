package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /** Per-element configuration for a camera feed. */
    @Serializable
    @SerialName("camera")
    data class Camera(
        /** Label of the tile. */
        val label: String = "Camera",
        /** Identifier of the camera this tile shows, or null when none is set. */
        val cameraId: String? = null,
        /** Render the feed mirrored. */
        val showMirror: Boolean = false,
        /** Rotation applied to the feed. */
        val rotation: Int = 0,
        /** Actions fired when this tile is double-tapped. */
        val doubleTapActions: List<Action> = emptyList(),
        /** Actions fired when this tile is long-tapped. */
        val longTapActions: List<Action> = emptyList(),
    ) : ElementConfig()

    /** Configuration of the climate-control element. */
    @Serializable
    @SerialName("climate_control")
    data class ClimateControl(
        /** Show the temperature section. */
        val showTemperature: Boolean = true,
        /** Show the fan-speed section. */
        val showFanSpeed: Boolean = true,
    ) : ElementConfig()

}
