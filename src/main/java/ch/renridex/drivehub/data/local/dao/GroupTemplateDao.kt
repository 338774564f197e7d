/*
 * Room access to group_templates rows. Templates can be looked up by id, name or syncId, or listed
 * in name order either once or as an observed Flow. Inserts replace rows on conflict, and rows can
 * also be updated or deleted.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ch.renridex.drivehub.data.local.entity.GroupTemplateEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupTemplateDao {
    @Query("SELECT * FROM group_templates ORDER BY name ASC")
    suspend fun getTemplates(): List<GroupTemplateEntity>

    /**
     * Same query as getTemplates, but the Flow emits again whenever group_templates changes.
     */
    @Query("SELECT * FROM group_templates ORDER BY name ASC")
    fun observeTemplates(): Flow<List<GroupTemplateEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM group_templates WHERE id = :id")
    suspend fun getTemplate(id: String): GroupTemplateEntity?

    @Query("SELECT * FROM group_templates WHERE name = :name LIMIT 1")
    suspend fun getTemplateByName(name: String): GroupTemplateEntity?

    @Query("SELECT * FROM group_templates WHERE syncId = :syncId LIMIT 1")
    suspend fun getTemplateBySyncId(syncId: String): GroupTemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templates: List<GroupTemplateEntity>)

    /**
     * REPLACE deletes any existing row with a conflicting key and inserts this one, whereas
     * updateTemplate changes only a row that already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: GroupTemplateEntity)

    @Update
    suspend fun updateTemplate(template: GroupTemplateEntity)

    @Query("DELETE FROM group_templates")
    suspend fun deleteAll()

    /**
     * Returns how many rows were deleted, which is 0 when no row has this id.
     */
    @Query("DELETE FROM group_templates WHERE id = :id")
    suspend fun deleteTemplate(id: String): Int
}
