/*
 * Room DAO for trip_log_entries, the samples filed under a tripId. Both reads return one trip's
 * entries with the oldest timestamp first: one as a Flow that emits again when the table changes,
 * the other as a single suspend list.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.TripLogEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TripLogEntryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TripLogEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<TripLogEntryEntity>)

    @Query("SELECT * FROM trip_log_entries WHERE tripId = :tripId ORDER BY timestamp ASC")
    fun getByTripId(tripId: String): Flow<List<TripLogEntryEntity>>

    /**
     * Same query as getByTripId, but returns one snapshot for callers that need the rows once
     * rather than observing them.
     */
    @Query("SELECT * FROM trip_log_entries WHERE tripId = :tripId ORDER BY timestamp ASC")
    suspend fun getByTripIdSync(tripId: String): List<TripLogEntryEntity>

    /**
     * Removes only the entries of one trip; this DAO never touches trip_logs rows.
     */
    @Query("DELETE FROM trip_log_entries WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: String)

    @Query("DELETE FROM trip_log_entries")
    suspend fun clearAll()
}
