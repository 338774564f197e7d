/*
 * Creates a VideoEntity from the given name, url and thumbnail, inserts it through the repository,
 * then closes the add dialog.
 */
package ch.renridex.drivehub.ui.media

import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.data.repository.VideoRepository

internal class AddVideoAction(
    private val videoRepository: VideoRepository,
    private val name: String,
    private val url: String,
    private val thumbnail: String,
    private val showAddDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val newVideo = VideoEntity(
            name = name,
            videoUrl = url,
            thumbnailPath = thumbnail
        )
        videoRepository.insertVideo(newVideo)

        // Reached only after insertVideo returns, so a throwing insert leaves the dialog open.
        showAddDialog.value = false
    }
}
