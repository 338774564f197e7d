/*
 * Holds one snapshot of readings as a map from string keys to values with optional units.
 */
package ch.renridex.drivehub.obd.model

data class ObdData(
    val parameters: Map<String, ObdParameterValue> = emptyMap()
)
