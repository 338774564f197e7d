/*
 * Draws the radio station at a given row index as a StationItem, passing through its name, icon
 * path, font size and mode flags. A station is active only when its id equals activeStationId, so
 * a null activeStationId marks none active.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit
import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationsCompactItem(
    private val items: List<RadioStationEntity>,
    private val activeStationId: Long?,
    private val fontSize: TextUnit,
    private val isEditMode: Boolean,
    private val isRenderingPreview: Boolean,
    private val onStationClick: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val station = items[index]
        // The click action is remembered so one instance survives recomposition, and it is rebuilt
        // only when onStationClick or the station changes.
        StationItem(
            name = station.name,
            iconPath = station.iconPath,
            isActive = activeStationId == station.id,
            fontSize = fontSize,
            isEditMode = isEditMode,
            isRenderingPreview = isRenderingPreview,
            onClick = remember(onStationClick, station) { RadioStationCompactClickAction(onStationClick, station) }
        )
    }
}
