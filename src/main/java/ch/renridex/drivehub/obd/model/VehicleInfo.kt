/*
 * Holds a vehicle's descriptive fields as one serializable value.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each as optional; a missing year stays null.
 */
@Serializable
data class VehicleInfo(
    val make: String = "",
    val model: String = "",
    val year: Int? = null,
    val generation: String = "",
    val trim: String = "",
    val variant: String = "",
)
