package ch.renridex.drivehub.ui.media

import androidx.compose.runtime.MutableState

import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.repository.RadioRepository

/**
 * Copies the station's other fields unchanged, and closes the editor only after the repository
 * update returns.
 */
internal suspend fun updateStation(
    repository: RadioRepository,
    station: RadioStationEntity,
    name: String,
    url: String,
    icon: String,
    editingStation: MutableState<RadioStationEntity?>
) {
    // Only name, streamUrl and iconPath change. Every other field keeps its value from station.
    val entity = station.copy(name = name, streamUrl = url, iconPath = icon)
    repository.updateStation(entity)
    // If updateStation throws, this line never runs and the editor stays open.
    editingStation.value = null
}
