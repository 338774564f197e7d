/*
 * Caches one fanart URL per artist name along with a lastUpdated number, which deleteOldCache uses
 * to remove rows older than a cutoff.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.FanartCacheEntity

@Dao
interface FanartDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFanart(entity: FanartCacheEntity)

    /**
     * Returns null when the artist has no cached row.
     */
    @Query("SELECT * FROM fanart_cache WHERE artistName = :artistName LIMIT 1")
    suspend fun getFanart(artistName: String): FanartCacheEntity?
    
    @Query("DELETE FROM fanart_cache WHERE lastUpdated < :timestamp")
    suspend fun deleteOldCache(timestamp: Long): Int
}
