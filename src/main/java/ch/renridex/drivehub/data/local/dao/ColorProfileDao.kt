/*
 * Room queries and writes for color_profiles rows, grouped by whether syncId is null or set. The
 * list reads return Flows that emit again when the table changes. Lookups and writes are suspend
 * calls, and inserts replace any row with a conflicting key.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.ColorProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ColorProfileDao {
    /**
     * "syncId IS NULL" evaluates to 0 for rows that have a syncId and to 1 for rows that don't, so
     * ascending order lists rows with a syncId first, each group sorted by name.
     */
    @Query("SELECT * FROM color_profiles ORDER BY syncId IS NULL ASC, name ASC")
    fun getAll(): Flow<List<ColorProfileEntity>>

    @Query("SELECT * FROM color_profiles WHERE syncId IS NULL ORDER BY name ASC")
    fun getLocalProfiles(): Flow<List<ColorProfileEntity>>

    @Query("SELECT * FROM color_profiles WHERE syncId IS NOT NULL ORDER BY name ASC")
    fun getServerProfiles(): Flow<List<ColorProfileEntity>>

    @Query("SELECT * FROM color_profiles WHERE id = :id")
    suspend fun getById(id: String): ColorProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ColorProfileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<ColorProfileEntity>)

    @Delete
    suspend fun delete(entity: ColorProfileEntity)

    @Query("DELETE FROM color_profiles WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM color_profiles")
    suspend fun clearAll()

    /**
     * Only rows with a syncId are removed; rows whose syncId is null are kept.
     */
    @Query("DELETE FROM color_profiles WHERE syncId IS NOT NULL")
    suspend fun deleteAllServerProfiles()

    /**
     * If several rows share a syncId, LIMIT 1 returns only one of them, with no ordering; it
     * returns null when none match.
     */
    @Query("SELECT * FROM color_profiles WHERE syncId = :syncId LIMIT 1")
    suspend fun getBySyncId(syncId: String): ColorProfileEntity?
}
