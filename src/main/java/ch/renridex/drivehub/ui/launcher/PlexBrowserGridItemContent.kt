package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.media.plex.PlexMetadata

// ── Grid item factory ─────────────────────────────────────────────────────────
internal fun PlexBrowserGridItemContent(
    items: List<PlexMetadata>,
    cfg: ElementConfig.PlexBrowser?,
    pickerMode: Boolean,
    onItemSelected: (PlexMetadata) -> Unit,
    onPlayMedia: (PlexMetadata) -> Unit,
    onAddToPlaylist: (PlexMetadata) -> Unit,
    serverUrl: State<String?>,
    token: State<String?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    PlexMetadataItem(
        metadata = item,
        serverUrl = serverUrl.value ?: "",
        token = token.value ?: "",
        showTitle = cfg?.showLabels ?: true,
        fullWidthPoster = pickerMode,
        // In picker mode a tap selects the item instead of playing it
        onPlay = remember(pickerMode, onItemSelected, item, onPlayMedia) {
            { if (pickerMode) onItemSelected(item) else onPlayMedia(item) }
        },
        onAddToPlaylist = remember(onAddToPlaylist, item) { { onAddToPlaylist(item) } },
    )
}
