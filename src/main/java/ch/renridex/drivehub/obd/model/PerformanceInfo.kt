/*
 * Default performance limits for a vehicle, serializable with kotlinx.serialization.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
data class PerformanceInfo(
    val maxRpm: Float = 7000f,
    val maxSpeedKph: Float = 220f,
    val tireCircumference: Float = 2.033f
)
