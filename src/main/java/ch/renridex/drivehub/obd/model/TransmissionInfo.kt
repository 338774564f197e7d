/*
 * Serializable gearbox description whose defaults give a five-speed manual, front-wheel drive, a
 * 3.5 final drive and an empty ratio map.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
data class TransmissionInfo(
    val type: TransmissionType = TransmissionType.MANUAL,
    val gearCount: Int = 5,
    val gearRatios: Map<Int, Float> = emptyMap(),
    val finalDriveRatio: Float = 3.5f,
    val drivetrain: Drivetrain = Drivetrain.FWD,
)
