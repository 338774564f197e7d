/*
 * Returns a composable item factory for a lazy row: the row calls it with an index, it looks up
 * that entry and renders it. Because serverUrl and token are read through State inside the
 * composable lambda, a change to either recomposes the visible items.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.media.plex.PlexMetadata

/** Row item: a fixed-width box holding one PlexMetadata entry with labels shown */
internal fun PlexBrowserItemContent(
    items: List<PlexMetadata>,
    onPlayMedia: (PlexMetadata) -> Unit,
    onAddToPlaylist: (PlexMetadata) -> Unit,
    serverUrl: State<String?>,
    token: State<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Box(modifier = Modifier.width(100.dp)) {
        // A null server URL or token becomes an empty string. The remembered lambdas keep one
        // instance per item until the item or the callback changes. The index must lie within
        // items.
        PlexMetadataItem(
            metadata = item,
            serverUrl = serverUrl.value ?: "",
            token = token.value ?: "",
            showTitle = true,
            onPlay = remember(onPlayMedia, item) { { onPlayMedia(item) } },
            onAddToPlaylist = remember(onAddToPlaylist, item) { { onAddToPlaylist(item) } },
        )
    }
}
