/*
 * Room DAO for the videos table. It reads all videos in orderIndex order as a Flow or as a single
 * list, inserts with replace, updates and deletes one video, and clears the table.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ch.renridex.drivehub.data.local.entity.VideoEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {
    /**
     * Lowest orderIndex first. The Flow emits again on every change to videos.
     */
    @Query("SELECT * FROM videos ORDER BY orderIndex ASC")
    fun getAllVideos(): Flow<List<VideoEntity>>

    @Query("SELECT * FROM videos ORDER BY orderIndex ASC")
    suspend fun getAllVideosSync(): List<VideoEntity>

    /**
     * Returns the SQLite rowid of the inserted row; under REPLACE, a conflicting row is removed
     * first and the new row is written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideo(video: VideoEntity): Long

    @Update
    suspend fun updateVideo(video: VideoEntity)

    @Delete
    suspend fun deleteVideo(video: VideoEntity)

    /**
     * Returns the number of rows deleted, which is 0 when the table is already empty.
     */
    @Query("DELETE FROM videos")
    suspend fun deleteAllVideos(): Int
}
