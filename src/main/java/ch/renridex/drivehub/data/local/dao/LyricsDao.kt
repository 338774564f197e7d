/*
 * Room data-access interface for the lyrics_cache table, looked up by mediaKey, where inserts
 * replace a conflicting entry and rows older than a caller-given timestamp can be purged.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.LyricsCacheEntity

@Dao
interface LyricsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLyrics(lyrics: LyricsCacheEntity)

    @Query("SELECT * FROM lyrics_cache WHERE mediaKey = :mediaKey")
    suspend fun getLyrics(mediaKey: String): LyricsCacheEntity?

    @Query("DELETE FROM lyrics_cache WHERE timestamp < :expiryTime")
    suspend fun deleteOldLyrics(expiryTime: Long)
}
