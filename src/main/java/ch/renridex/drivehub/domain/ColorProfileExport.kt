/*
 * Serializable holder for color profiles, with version defaulting to 1.
 */
package ch.renridex.drivehub.domain

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.Serializable

@Serializable
data class ColorProfileExport(
    val version: Int = 1,
    val profiles: List<ColorProfile>
)
