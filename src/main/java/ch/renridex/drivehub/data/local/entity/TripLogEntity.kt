/*
 * Holds one trip as an immutable data class: only id and startTime are required, end readings stay
 * null unless given, and the speed, distance and fuel totals default to zero.
 */
package ch.renridex.drivehub.data.local.entity

data class TripLogEntity(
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
