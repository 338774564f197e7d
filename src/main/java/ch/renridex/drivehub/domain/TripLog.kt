/*
 * Immutable serializable record of one trip: only id and startTime are required, while end
 * readings stay null and speed, distance and fuel totals stay zero until given.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent from decoded input.
 */
@Serializable
@SerialName("trip_log")
data class TripLog(
    val id: String,
    val startTime: Long,
    val endTime: Long? = null,
    val startOdometerKm: Float? = null,
    val endOdometerKm: Float? = null,
    val startFuelL: Float? = null,
    val endFuelL: Float? = null,
    val avgSpeedKmh: Float = 0f,
    val maxSpeedKmh: Float = 0f,
    val distanceKm: Float = 0f,
    val fuelUsedL: Float = 0f,
    val drivingMode: String = "AUTO",
    val note: String? = null,
    val syncId: String? = null,
    val revision: Long = 0L,
    val source: String = "LOCAL"
)
