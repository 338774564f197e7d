package ch.renridex.drivehub.ui.media

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.data.repository.VideoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists the videos; add, edit and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoEditorScreen(videoRepository: VideoRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Read once per composition: the row content holds this same list, so the lazy list never counts rows it lacks.
    val videos = videoRepository.videos.collectAsState(initial = emptyList()).value
    val editingVideo = remember { mutableStateOf<VideoEntity?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val itemContent = VideoItemContent(videos, editingVideo, scope, videoRepository)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Videos") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Default.Add, contentDescription = "Add Video") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (videos.isEmpty()) Text("No videos yet.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = videos.size,
                    key = ItemKeyLookup({ (it as VideoEntity).id }, videos),
                    contentType = ItemContentTypeAt(DefaultItemKey, videos),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    if (showAddDialog.value) {
        StationEditDialog(
            title = "Add Video",
            iconLabel = "Thumbnail (path or URL)",
            onDismiss = { showAddDialog.value = false },
            onConfirm = { name, url, thumbnail ->
                scope.launch { AddVideoAction(videoRepository, name, url, thumbnail, showAddDialog)() }
            }
        )
    }
    editingVideo.value?.let { video ->
        StationEditDialog(
            title = "Edit Video",
            name = video.name,
            url = video.videoUrl,
            icon = video.thumbnailPath ?: "",
            iconLabel = "Thumbnail (path or URL)",
            onDismiss = { editingVideo.value = null },
            onConfirm = { name, url, thumbnail ->
                scope.launch { UpdateVideoAction(videoRepository, video, name, url, thumbnail, editingVideo)() }
            }
        )
    }
}

@Composable
internal fun headlineContent(video: VideoEntity) {
    Text(video.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun supportingContent(video: VideoEntity) {
    Text(
        video.videoUrl,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** Edit opens the video in the editor; delete removes it at once. */
@Composable
internal fun trailingContent(
    video: VideoEntity,
    scope: CoroutineScope,
    videoRepository: VideoRepository,
    editingVideo: MutableState<VideoEntity?>,
) {
    Row {
        IconButton(onClick = { editingVideo.value = video }) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
        IconButton(onClick = { scope.launch { videoRepository.deleteVideo(video) } }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
        }
    }
}
