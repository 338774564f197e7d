/*
 * Serializable driving modes with short displayName labels; encoding uses constant names, not
 * labels.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
enum class DrivingMode(val displayName: String) {
    AUTO("Auto"),
    ECONOMY("Eco"),
    NORMAL("Normal"),
    SPORT("Sport")
}
