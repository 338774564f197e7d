/*
 * Draws one row of a lazy station list as a function object that the list calls with an item
 * index; the station is read from the shared items list at that index. Tapping the row writes the
 * station into the shared editingStation state, and the trailing content gets that same state
 * along with the scope and repository. Each row is followed by a divider.
 */
package ch.renridex.drivehub.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ch.renridex.drivehub.data.local.entity.TvStationEntity
import ch.renridex.drivehub.data.repository.TvRepository

import kotlinx.coroutines.CoroutineScope

/** Renders one station row of the editor list followed by a divider. */
class TvStationItemContent(val items: List<TvStationEntity>, val editingStation: MutableState<TvStationEntity?>, val scope: CoroutineScope, val tvRepository: TvRepository) :
    @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The itemScope receiver is never used, so the row depends only on index.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the lazy list must be
        // sized from this same list.
        val entity = items[index]
        // Tapping a row opens that station for editing.
        val TvStationClickAction = remember(entity) { { editingStation.value = entity } }
        ListItem(
            headlineContent = {
                TvStationHeadline(entity)
            },
            modifier = Modifier.clickable(onClick = TvStationClickAction),
            supportingContent = {
                TvStationSupporting(entity)
            },
            trailingContent = {
                TvStationTrailing(entity, scope, tvRepository, editingStation)
            }
        )
        // Drawn after every row, including the last one.
        HorizontalDivider()
    }

}
