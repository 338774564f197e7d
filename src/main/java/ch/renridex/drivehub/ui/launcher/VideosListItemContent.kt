/*
 * Captures a video list, the active video id and display flags, so a lazy list can call the
 * instance with an index and get a StationItem drawn for that video.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit
import ch.renridex.drivehub.data.local.entity.VideoEntity

/** Renders the video at a given index of the lazy list as a station item. */
class VideosListItemContent(
    private val items: List<VideoEntity>,
    private val activeVideoId: Long?,
    private val fontSize: TextUnit,
    private val isEditMode: Boolean,
    private val isRenderingPreview: Boolean,
    private val onVideoClick: (VideoEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within the same list the lazy list was sized from, otherwise the
        // lookup throws.
        val video = items[index]
        // The item is marked active only when an id is set and matches this video, and the click
        // lambda is rebuilt only when the callback or video changes.
        StationItem(
            name = video.name,
            thumbnailPath = video.thumbnailPath,
            isActive = activeVideoId != null && activeVideoId == video.id,
            fontSize = fontSize,
            isEditMode = isEditMode,
            isRenderingPreview = isRenderingPreview,
            isVideo = true,
            onClick = remember(onVideoClick, video) { { onVideoClick(video) } },
        )
    }
}
