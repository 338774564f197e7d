package ch.renridex.drivehub.domain

import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import kotlinx.serialization.Serializable

/**
 * Serializable format for exporting/importing radio stations.
 */
@Serializable
data class RadioStationExport(
    val version: Int = 1,
    val stations: List<RadioStationEntity>
)
