/*
 * Room data-access interface for the triggers table. It reads the full list as a Flow that emits
 * again on each change or as a one-shot suspend call, and it counts, inserts with replace on
 * conflict, and deletes by entity, by id or all at once.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ch.renridex.drivehub.data.local.entity.TriggerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TriggerDao {
    @Query("SELECT * FROM triggers")
    fun getAllTriggers(): Flow<List<TriggerEntity>>

    @Query("SELECT * FROM triggers")
    suspend fun getAllTriggersSync(): List<TriggerEntity>

    @Query("SELECT COUNT(*) FROM triggers")
    suspend fun countTriggers(): Int

    /**
     * Trigger ids are strings, and an id with no matching row deletes nothing.
     */
    @Query("DELETE FROM triggers WHERE id = :triggerId")
    suspend fun deleteTriggerById(triggerId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrigger(trigger: TriggerEntity)

    @Delete
    suspend fun deleteTrigger(trigger: TriggerEntity)

    @Query("DELETE FROM triggers")
    suspend fun deleteAllTriggers()
}
