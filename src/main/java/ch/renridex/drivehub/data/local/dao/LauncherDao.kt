/*
 * Room data-access interface for launcher layouts and the elements that belong to them, linked by
 * each element's layoutId. Suspend methods do one-shot reads and writes, while the Flow-returning
 * ones emit again whenever the queried table changes. The two transactional layout methods make
 * the chosen layout the only active one by clearing every isActive flag before setting one.
 * updateLayoutElements swaps a layout's element set in a single transaction.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.local.entity.LayoutEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LauncherDao {
    @Query("SELECT COUNT(*) FROM layouts")
    suspend fun countLayouts(): Int

    /**
     * Matches layoutSource exactly and returns 0 when no layout has that source.
     */
    @Query("SELECT COUNT(*) FROM layouts WHERE layoutSource = :source")
    suspend fun countLayoutsBySource(source: String): Int

    @Query("SELECT * FROM layouts")
    suspend fun getAllLayouts(): List<LayoutEntity>

    @Query("SELECT * FROM layouts")
    fun observeLayouts(): Flow<List<LayoutEntity>>

    @Query("SELECT * FROM layouts WHERE id = :id")
    suspend fun getLayout(id: Long): LayoutEntity?

    @Query("SELECT * FROM layouts WHERE syncId = :syncId LIMIT 1")
    suspend fun getLayoutBySyncId(syncId: String): LayoutEntity?

    @Query("SELECT * FROM layouts WHERE name = :name LIMIT 1")
    suspend fun getLayoutByName(name: String): LayoutEntity?

    @Query("SELECT * FROM layouts WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveLayout(): LayoutEntity?

    @Query("SELECT * FROM layouts WHERE isActive = 1 LIMIT 1")
    fun observeActiveLayout(): Flow<LayoutEntity?>

    /**
     * Resets every row whether or not it was active, so the returned count is the number of
     * layouts, not the number that were active.
     */
    @Query("UPDATE layouts SET isActive = 0")
    suspend fun clearActiveFlags(): Int

    /**
     * REPLACE removes any row that collides on a unique key before inserting, so a reused id
     * overwrites the old layout; the returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLayout(layout: LayoutEntity): Long

    @Update
    suspend fun updateLayout(layout: LayoutEntity)

    /**
     * Both steps share one transaction, so no other reader sees the moment when no layout is
     * active; with layouts 1 (active) and 2, inserting 3 leaves only 3 active.
     */
    @Transaction
    suspend fun insertLayoutWithActive(layout: LayoutEntity): Long {
        clearActiveFlags()
        // Any isActive value on the passed entity is ignored because the copy sets it to true.
        return insertLayout(layout.copy(isActive = true))
    }

    /**
     * The flags are cleared before the lookup, so if layoutId matches no row the method returns
     * with no layout active at all.
     */
    @Transaction
    suspend fun setActiveLayout(layoutId: Long) {
        clearActiveFlags()
        val layout = getLayout(layoutId) ?: return
        updateLayout(layout.copy(isActive = true))
    }

    /**
     * Removes only the layout row; this query leaves rows in elements with that layoutId in place.
     */
    @Query("DELETE FROM layouts WHERE id = :id")
    suspend fun deleteLayout(id: Long): Int

    @Query("SELECT * FROM elements WHERE layoutId = :layoutId")
    suspend fun getElements(layoutId: Long): List<ElementEntity>

    @Query("SELECT * FROM elements")
    suspend fun getAllElements(): List<ElementEntity>

    /**
     * Element ids are strings, unlike the Long ids of layouts.
     */
    @Query("SELECT * FROM elements WHERE id = :id")
    suspend fun getElement(id: String): ElementEntity?

    @Query("SELECT * FROM elements WHERE layoutId = :layoutId")
    fun observeElements(layoutId: Long): Flow<List<ElementEntity>>

    @Query("SELECT * FROM elements")
    fun getAllElementsFlow(): Flow<List<ElementEntity>>

    /**
     * REPLACE overwrites elements whose id already exists, which gives updateLayoutElements its
     * upsert behaviour.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertElements(elements: List<ElementEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertElement(element: ElementEntity)

    @Query("DELETE FROM elements WHERE layoutId = :layoutId")
    suspend fun deleteElementsForLayout(layoutId: Long): Int

    @Query("DELETE FROM elements WHERE id = :id")
    suspend fun deleteElement(id: String): Int

    /**
     * Room expands the list into one bound placeholder per id.
     */
    @Query("DELETE FROM elements WHERE id IN (:ids)")
    suspend fun deleteElements(ids: List<String>): Int

    // Upserts the given elements, then removes the layout's elements that are no longer among them.
    @Transaction
    suspend fun updateLayoutElements(layoutId: Long, newElements: List<ElementEntity>) {
        // The write comes first, so the read below already sees the new rows and filters them out
        // by id.
        insertElements(newElements)
        val newIds = newElements.map { it.id }.toSet()
        // Example: stored ids a, b, c and new ids b, d give staleIds = [a, c], while d has just
        // been inserted.
        val staleIds = getElements(layoutId)
            .filter { it.id !in newIds }
            .map { it.id }
        // Skips the delete call when nothing is stale.
        if (staleIds.isNotEmpty()) {
            deleteElements(staleIds)
        }
    }
}
