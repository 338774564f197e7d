/*
 * Serializable engine description whose defaulted fields let decoding fill in any missing key.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
data class EngineInfo(
    val fuelType: FuelType = FuelType.GASOLINE,
    val inductionType: InductionType = InductionType.NA,
    val redlineRpm: Int = 7000,
    val idleRpm: Int = 800
)
