/*
 * Renders one 90 dp wide cell of a lazy list of Plex metadata items by passing the item at a given
 * index to PlexMetadataItem. The class holds the list, both callbacks and the server URL and token
 * states, and the lazy list calls invoke once per index.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.media.plex.PlexMetadata

/**
 * Composable that renders a single Plex metadata item of a lazy list.
 */
internal class PlexBrowserItemContent(
    private val items: List<PlexMetadata>,
    private val onPlayMedia: (PlexMetadata) -> Unit,
    private val onAddToPlaylist: (PlexMetadata) -> Unit,
    private val serverUrl: State<String?>,
    private val token: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size or this throws, so the list's item count has to
        // come from items.
        val item = items[index]
        Box(
            modifier = Modifier
                .width(90.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null URL or token becomes an empty string, and remember keeps one lambda per
            // callback and item across recompositions.
            PlexMetadataItem(
                item = item,
                serverUrl = serverUrl.value ?: "",
                token = token.value ?: "",
                showMoveIcon = true,
                onPlayClick = remember(onPlayMedia, item) { { onPlayMedia(item) } },
                onMoveClick = remember(onAddToPlaylist, item) { { onAddToPlaylist(item) } },
            )
        }
    }
}
