/*
 * Serializable TV station record with name, stream URL, optional icon path, and order index; id
 * and orderIndex default to 0.
 */
package ch.renridex.drivehub.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class TvStationEntity(
    val id: Long = 0,
    val name: String,
    val streamUrl: String,
    val iconPath: String? = null,
    val orderIndex: Int = 0
)
