/*
 * Holds one decoded reading as a float with an optional unit label; equality is structural.
 */
package ch.renridex.drivehub.obd.model

data class ObdParameterValue(
    val value: Float,
    val unit: String? = null
)
