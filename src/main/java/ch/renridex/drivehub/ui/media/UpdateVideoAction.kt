package ch.renridex.drivehub.ui.media

import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.data.repository.VideoRepository

internal class UpdateVideoAction(
    private val videoRepository: VideoRepository,
    private val video: VideoEntity,
    private val name: String,
    private val url: String,
    private val thumbnail: String,
    private val editingVideo: MutableState<VideoEntity?>
) {
    suspend operator fun invoke() {
        // copy keeps every field of video not named here, so only name, videoUrl and thumbnailPath
        // change.
        val updated = video.copy(
            name = name,
            videoUrl = url,
            thumbnailPath = thumbnail
        )
        videoRepository.updateVideo(updated)

        // Cleared only after the update returns, so if updateVideo throws, the editing state stays
        // set.
        editingVideo.value = null
    }
}
