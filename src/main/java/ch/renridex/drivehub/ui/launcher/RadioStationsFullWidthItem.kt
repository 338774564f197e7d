/*
 * Draws the radio station at a given row index as a StationItem stretched to full width, with
 * showDelete switched off. The item is active only when the station id equals activeStationId, so
 * a null activeStationId leaves every row inactive.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationsFullWidthItem(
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
        // Remembering the click action keeps a single instance across recompositions; a new one is
        // built only when onStationClick or the station changes, and clicking it sends the station
        // id.
        StationItem(
            name = station.name,
            iconPath = station.iconPath,
            isActive = activeStationId == station.id,
            fontSize = fontSize,
            isEditMode = isEditMode,
            isRenderingPreview = isRenderingPreview,
            showDelete = false,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onStationClick, station) { RadioStationFullWidthClickAction(onStationClick, station) }
        )
    }
}
