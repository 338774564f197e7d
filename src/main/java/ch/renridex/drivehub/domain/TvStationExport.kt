package ch.renridex.drivehub.domain

import ch.renridex.drivehub.data.local.entity.TvStationEntity
import kotlinx.serialization.Serializable

/**
 * Wrapper around the full TV station list for export and import.
 *
 * [version] identifies the export format and defaults to 1.
 */
@Serializable
data class TvStationExport(
    val version: Int = 1,
    val stations: List<TvStationEntity>
)
