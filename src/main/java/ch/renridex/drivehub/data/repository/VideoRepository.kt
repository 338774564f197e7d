/*
 * Wraps the video DAO so callers reach stored videos through one class. It offers a live list as a
 * Flow, a one-time list and suspend insert, update and delete. It can also seed a fixed set of
 * sample videos when the table is empty.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.VideoDao
import ch.renridex.drivehub.data.local.entity.VideoEntity
import kotlinx.coroutines.flow.Flow

class VideoRepository(private val videoDao: VideoDao) {

    /**
     * The Flow is taken from the DAO once, when the repository is built, and every collector
     * shares it.
     */
    val videos: Flow<List<VideoEntity>> = videoDao.getAllVideos()

    suspend fun getAllVideos(): List<VideoEntity> = videoDao.getAllVideosSync()

    suspend fun insertVideo(video: VideoEntity): Long = videoDao.insertVideo(video)

    suspend fun updateVideo(video: VideoEntity) {
        videoDao.updateVideo(video)
    }

    suspend fun deleteVideo(video: VideoEntity) {
        videoDao.deleteVideo(video)
    }

    /**
     * Seeds only when the table has no rows at all. Deleting one default does not bring it back;
     * the defaults return only after every video has been removed.
     */
    suspend fun ensureDefaultVideos() {
        val currentVideos = videoDao.getAllVideosSync()
        if (currentVideos.isNotEmpty()) return

        val defaults = listOf(
            VideoEntity(
                name = "Big Buck Bunny",
                videoUrl = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4",
                orderIndex = 0
            ),
            VideoEntity(
                name = "Elephants Dream",
                videoUrl = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4",
                orderIndex = 1
            ),
            VideoEntity(
                name = "For Bigger Blazes",
                videoUrl = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
                orderIndex = 2
            )
        )
        // Rows are inserted one at a time in list order, with orderIndex 0, 1 and 2 matching that
        // order.
        defaults.forEach { videoDao.insertVideo(it) }
    }
}
