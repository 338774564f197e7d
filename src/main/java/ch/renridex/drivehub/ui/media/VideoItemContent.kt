/*
 * Draws one row of a lazy video list: a ListItem for the video at the given index, then a divider.
 * The headline, supporting and trailing slots hand the video to helper functions. The trailing
 * helper also gets the scope, repository and editing state. Tapping the row puts its video into
 * editingVideo.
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
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.data.repository.VideoRepository
import kotlinx.coroutines.CoroutineScope

internal class VideoItemContent(
    private val items: List<VideoEntity>,
    private val editingVideo: MutableState<VideoEntity?>,
    private val scope: CoroutineScope,
    private val videoRepository: VideoRepository
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val video = items[index]
        // remember(video) keeps the same click lambda until a different video sits at this index.
        ListItem(
            headlineContent = { headlineContent(video) },
            supportingContent = { supportingContent(video) },
            trailingContent = { trailingContent(video, scope, videoRepository, editingVideo) },
            // Tapping an item opens it for editing
            modifier = Modifier.clickable(onClick = remember(video) { { editingVideo.value = video } })
        )
        HorizontalDivider()
    }
}
