/*
 * Holds one timestamped reading tied to a trip through tripId; speed and rpm default to zero,
 * while every other reading is nullable.
 */
package ch.renridex.drivehub.data.local.entity

data class TripLogEntryEntity(
    val id: String,
    val tripId: String,
    val timestamp: Long,
    val speed: Float = 0f,
    val rpm: Float = 0f,
    val fuelLevel: Float? = null,
    val gear: Int? = null,
    val throttle: Float? = null,
    val load: Float? = null,
    val boost: Float? = null,
    val oilTemp: Float? = null,
    val coolantTemp: Float? = null,
    val voltage: Float? = null
)
