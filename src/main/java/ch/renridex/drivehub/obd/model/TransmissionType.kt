/*
 * Serializable set of four gearbox kinds; TransmissionInfo defaults to MANUAL.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
enum class TransmissionType { MANUAL, AUTOMATIC, DSG, CVT }
