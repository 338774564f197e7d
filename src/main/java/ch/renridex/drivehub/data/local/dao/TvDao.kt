/*
 * Room DAO for tv_stations. Reads are sorted by ascending orderIndex, either as a Flow that emits
 * again on change or as a single list. Writes insert or replace, update or delete one station, or
 * clear the table.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TvDao {
    @Query("SELECT * FROM tv_stations ORDER BY orderIndex ASC")
    fun getAllStationsFlow(): Flow<List<TvStationEntity>>

    @Query("SELECT * FROM tv_stations ORDER BY orderIndex ASC")
    suspend fun getAllStations(): List<TvStationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStation(station: TvStationEntity)

    @Update
    suspend fun updateStation(station: TvStationEntity)

    @Delete
    suspend fun deleteStation(station: TvStationEntity)

    /**
     * MAX over an empty table gives SQL NULL, so this returns null when no stations exist, and a
     * caller computing the next index must handle that case.
     */
    @Query("SELECT MAX(orderIndex) FROM tv_stations")
    suspend fun getMaxOrderIndex(): Int?

    @Query("DELETE FROM tv_stations")
    suspend fun clearAll()
}
