/*
 * Room DAO for vehicle_profiles, split by syncId. Rows with a null syncId are read as local
 * profiles and rows with a syncId as server profiles, both sorted by make and then model.
 * deleteAllServerProfiles removes only the rows with a syncId, and local rows stay.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.VehicleProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: VehicleProfileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<VehicleProfileEntity>)

    /**
     * NULL has to be tested with IS NULL, because syncId = NULL would match no rows.
     */
    @Query("SELECT * FROM vehicle_profiles WHERE syncId IS NULL ORDER BY make, model")
    fun getLocalProfiles(): Flow<List<VehicleProfileEntity>>

    @Query("SELECT * FROM vehicle_profiles WHERE syncId IS NOT NULL ORDER BY make, model")
    fun getServerProfiles(): Flow<List<VehicleProfileEntity>>

    /**
     * There is no ORDER BY, so rows come in the order SQLite returns them.
     */
    @Query("SELECT * FROM vehicle_profiles")
    fun getAll(): Flow<List<VehicleProfileEntity>>

    /**
     * Returns null when no profile has this id.
     */
    @Query("SELECT * FROM vehicle_profiles WHERE id = :id")
    suspend fun getById(id: String): VehicleProfileEntity?

    @Query("SELECT * FROM vehicle_profiles WHERE syncId = :syncId")
    suspend fun getBySyncId(syncId: String): VehicleProfileEntity?

    @Query("SELECT DISTINCT make FROM vehicle_profiles ORDER BY make")
    fun getDistinctMakes(): Flow<List<String>>

    @Delete
    suspend fun delete(entity: VehicleProfileEntity)

    /**
     * Deleting an id that is not present removes nothing and does not throw.
     */
    @Query("DELETE FROM vehicle_profiles WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Rows with a null syncId, the local profiles, are kept.
     */
    @Query("DELETE FROM vehicle_profiles WHERE syncId IS NOT NULL")
    suspend fun deleteAllServerProfiles()

    /**
     * Removes local and server profiles alike.
     */
    @Query("DELETE FROM vehicle_profiles")
    suspend fun clearAll()
}
