/*
 * Holds serializable throttle, RPM-ratio and per-mode shift-point settings; absent fields take
 * these defaults when decoded.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
data class DetectionSettings(
    val throttleSportThreshold: Float = 70f,
    val throttleEconomyThreshold: Float = 30f,
    val rpmRatioThreshold: Float = 0.7f,
    val shiftPoints: Map<Int, Map<DrivingMode, Int>> = emptyMap()
)
