/*
 * Room DAO for the trip_logs table. Inserts replace any stored row with the same key. List reads
 * return Flows with the newest startTime first. Deletes work by entity, by id, on every row whose
 * syncId is set, or on the whole table.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.TripLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TripLogDao {
    /**
     * With REPLACE, inserting an entity whose key already exists overwrites the stored row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TripLogEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<TripLogEntity>)

    @Query("SELECT * FROM trip_logs ORDER BY startTime DESC")
    fun getAll(): Flow<List<TripLogEntity>>

    /**
     * BETWEEN includes both bounds, so a trip starting exactly at from or at to is returned; if
     * from is greater than to, no rows match and the Flow emits an empty list.
     */
    @Query("SELECT * FROM trip_logs WHERE startTime BETWEEN :from AND :to ORDER BY startTime DESC")
    fun getByDateRange(from: Long, to: Long): Flow<List<TripLogEntity>>

    @Delete
    suspend fun delete(entity: TripLogEntity)

    @Query("DELETE FROM trip_logs WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM trip_logs WHERE id = :id")
    suspend fun getById(id: String): TripLogEntity?

    @Query("DELETE FROM trip_logs WHERE syncId IS NOT NULL")
    suspend fun deleteAllServerProfiles()

    @Query("DELETE FROM trip_logs")
    suspend fun clearAll()
}
