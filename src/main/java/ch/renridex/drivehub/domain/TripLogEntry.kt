/*
 * Holds one timestamped vehicle sensor sample tied to a trip; speed and rpm default to zero, while
 * the other readings are nullable and default to null.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, identifies this type when it is serialized polymorphically.
 */
@Serializable
@SerialName("trip_log_entry")
data class TripLogEntry(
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
