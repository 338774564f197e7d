/*
 * Draws the grid cell at an index as a library tile, reading the entry from the shared item list
 * and giving the tile a remembered selection action.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.renridex.drivehub.media.plex.PlexDirectory
import ch.renridex.drivehub.media.plex.PlexViewModel

/** Renders one library tile of the grid; tapping it selects that library. */
class LibraryItemContent(
    val items: List<Any>, val viewModel: PlexViewModel,
    val selectedLibraryKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException unless this entry is a PlexDirectory.
        val library = items[index] as PlexDirectory
        // Rebuilt only when library or viewModel changes; a new selectedLibraryKey alone keeps the
        // old action.
        val select: () -> Unit = remember(library, viewModel) {
            SelectLibraryAction(library, viewModel, selectedLibraryKey)
        }
        PlexLibraryItem(library, select)
    }
}
