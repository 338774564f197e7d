/*
 * Selecting a library stores its key in shared Compose state, then asks the view model to load
 * that library's content.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.runtime.MutableState

import ch.renridex.drivehub.media.plex.PlexDirectory
import ch.renridex.drivehub.media.plex.PlexViewModel

/** Marks the library as selected and loads its content. */
internal class SelectLibraryAction(
    val library: PlexDirectory, val viewModel: PlexViewModel,
    val selectedLibraryKey: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Set first, so observers see the new selection before loading starts.
        selectedLibraryKey.value = library.key
        viewModel.loadLibraryContent(library.key)
    }
}
