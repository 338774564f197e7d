/*
 * Room data-access interface for radio stations grouped into lists by listId, with every read
 * sorted by orderIndex ascending. Each read comes in a suspend form and a Flow form over the same
 * rows, and the Flow form emits again when the table changes.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RadioDao {
    @Query("SELECT * FROM radio_stations ORDER BY orderIndex ASC")
    fun getAllStationsFlow(): Flow<List<RadioStationEntity>>

    @Query("SELECT * FROM radio_stations ORDER BY orderIndex ASC")
    suspend fun getAllStations(): List<RadioStationEntity>

    @Query("SELECT * FROM radio_stations WHERE listId = :listId ORDER BY orderIndex ASC")
    fun getStationsFlow(listId: String): Flow<List<RadioStationEntity>>

    @Query("SELECT * FROM radio_stations WHERE listId = :listId ORDER BY orderIndex ASC")
    suspend fun getStations(listId: String): List<RadioStationEntity>

    /**
     * Returns null for a list with no stations, because MAX over zero rows yields NULL.
     */
    @Query("SELECT MAX(orderIndex) FROM radio_stations WHERE listId = :listId")
    suspend fun getMaxOrderIndex(listId: String): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStation(station: RadioStationEntity): Long

    @Update
    suspend fun updateStation(station: RadioStationEntity)

    @Delete
    suspend fun deleteStation(station: RadioStationEntity)

    /**
     * Removes only the stations of the given list; stations in other lists stay.
     */
    @Query("DELETE FROM radio_stations WHERE listId = :listId")
    suspend fun clearAll(listId: String)
}
