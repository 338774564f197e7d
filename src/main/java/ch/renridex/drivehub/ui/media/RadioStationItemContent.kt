/*
 * Draws one radio station row in a lazy list from the entry at the given index. The row shows the
 * name, iconPath and streamUrl, with edit and delete buttons at the end. Tapping the row or the
 * edit button writes the station into editingStation, a state the caller passes in and shares.
 * Delete starts repository.deleteStation in the supplied coroutine scope, so the click handler
 * returns at once. The row keeps no state of its own beyond the remembered click lambda.
 */
package ch.renridex.drivehub.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.repository.RadioRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row of the station list: tapping the row or the edit button opens the station in the editor.
class RadioStationItemContent(
    private val items: List<Any?>,
    private val editingStation: MutableState<RadioStationEntity?>,
    private val scope: CoroutineScope,
    private val repository: RadioRepository
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The LazyItemScope arrives as the first parameter because the implemented function type
     * takes it first.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the entry is not a RadioStationEntity, so the list must hold only
        // stations. An index outside the list also throws.
        val station = items[index] as RadioStationEntity
        // The click lambda is remembered with station as its key. The same instance is reused
        // across recompositions until a different station sits at this index.
        ListItem(
            headlineContent = {
                Text(
                    text = station.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            modifier = Modifier.clickable(onClick = remember(station) { { editingStation.value = station } }),
            supportingContent = {
                Text(
                    text = "${station.iconPath ?: ""}  ·  ${station.streamUrl}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The edit button has the same effect as tapping the row. Both set
                    // editingStation to this station.
                    IconButton(
                        onClick = { editingStation.value = station }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    // Deletion runs right away, with no confirmation step. It is launched in the
                    // caller's scope and is not awaited.
                    IconButton(
                        onClick = {
                            scope.launch { repository.deleteStation(station) }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Delete",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}
