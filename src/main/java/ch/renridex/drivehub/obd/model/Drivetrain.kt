/*
 * Serializable enum of three drivetrain kinds, encoded by constant name.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
enum class Drivetrain { FWD, RWD, AWD }
