/*
 * Stores and reads ColorProfileEntity rows in the color_profiles table through Room, copying the
 * ten columns field by field in both directions. Writes go through two adapters built once in init
 * (an insert-or-replace and a delete keyed on id), plus plain DELETE statements. Reads either
 * return a Flow that re-runs its query whenever the table changes or suspend for a single lookup.
 * A null syncId separates local profiles from server-linked ones, and the list queries, the
 * server-only delete and the sync-id lookup all split on it. Every statement is prepared on the
 * connection Room lends for the call and closed in a finally block.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.ColorProfileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ColorProfileDao over the color_profiles table.
 */
@Suppress("ktlint")
public class ColorProfileDao_Impl(
  __db: RoomDatabase,
) : ColorProfileDao {
  /**
   * The database that every query and adapter runs against. Each call takes its connection from
   * it, so this class keeps no connection of its own.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by insert and insertAll, which pass it either the single entity or the
   * whole list.
   */
  private val __insertAdapterOfColorProfileEntity: EntityInsertAdapter<ColorProfileEntity>

  /**
   * Used only by delete. Its statement binds just the id, so the other fields of the passed entity
   * play no part.
   */
  private val __deleteAdapterOfColorProfileEntity: EntityDeleteOrUpdateAdapter<ColorProfileEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfColorProfileEntity = object : EntityInsertAdapter<ColorProfileEntity>() {
      // With OR REPLACE, a row that clashes with a stored one on a uniqueness rule replaces it
      // instead of failing. Inserting an entity whose key is already present therefore overwrites
      // the stored row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `color_profiles` (`id`,`name`,`labelColor`,`valueColor`,`needleColor`,`scaleColor`,`peakHoldColor`,`syncId`,`revision`,`source`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ColorProfileEntity) {
        // Parameters are numbered from 1 and must follow the column list above: id is 1, name is
        // 2, the five colors are 3 to 7, syncId is 8, revision is 9 and source is 10.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // Colors are bound as 64-bit integers, the same type they are read back with, so any Long
        // value round-trips unchanged.
        statement.bindLong(3, entity.labelColor)
        statement.bindLong(4, entity.valueColor)
        statement.bindLong(5, entity.needleColor)
        statement.bindLong(6, entity.scaleColor)
        statement.bindLong(7, entity.peakHoldColor)
        val _tmpSyncId: String? = entity.syncId
        // syncId is the only nullable field, so it alone needs an explicit NULL bind; a null here
        // marks the profile as local.
        if (_tmpSyncId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSyncId)
        }
        statement.bindLong(9, entity.revision)
        statement.bindText(10, entity.source)
      }
    }
    this.__deleteAdapterOfColorProfileEntity = object : EntityDeleteOrUpdateAdapter<ColorProfileEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `color_profiles` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ColorProfileEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override fun getAll(): Flow<List<ColorProfileEntity>> {
    // The expression syncId IS NULL is 0 for server profiles and 1 for local ones, so server
    // profiles sort first and each group is sorted by name. For example, local Blue, server Amber
    // and local Alpha come out as Amber, Alpha, Blue.
    val _sql: String = "SELECT * FROM color_profiles ORDER BY syncId IS NULL ASC, name ASC"
    // The false argument runs the query outside a transaction. Listing color_profiles makes the
    // Flow re-query and emit a fresh list after writes to that table, including writes made
    // through this class.
    return createFlow(__db, false, arrayOf("color_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name in the SELECT * result, so the table's column order does not
        // matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLabelColor: Int = getColumnIndexOrThrow(_stmt, "labelColor")
        val _columnIndexOfValueColor: Int = getColumnIndexOrThrow(_stmt, "valueColor")
        val _columnIndexOfNeedleColor: Int = getColumnIndexOrThrow(_stmt, "needleColor")
        val _columnIndexOfScaleColor: Int = getColumnIndexOrThrow(_stmt, "scaleColor")
        val _columnIndexOfPeakHoldColor: Int = getColumnIndexOrThrow(_stmt, "peakHoldColor")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ColorProfileEntity> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false. An empty table
        // therefore yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ColorProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLabelColor: Long
          _tmpLabelColor = _stmt.getLong(_columnIndexOfLabelColor)
          val _tmpValueColor: Long
          _tmpValueColor = _stmt.getLong(_columnIndexOfValueColor)
          val _tmpNeedleColor: Long
          _tmpNeedleColor = _stmt.getLong(_columnIndexOfNeedleColor)
          val _tmpScaleColor: Long
          _tmpScaleColor = _stmt.getLong(_columnIndexOfScaleColor)
          val _tmpPeakHoldColor: Long
          _tmpPeakHoldColor = _stmt.getLong(_columnIndexOfPeakHoldColor)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = ColorProfileEntity(
            id = _tmpId,
            name = _tmpName,
            labelColor = _tmpLabelColor,
            valueColor = _tmpValueColor,
            needleColor = _tmpNeedleColor,
            scaleColor = _tmpScaleColor,
            peakHoldColor = _tmpPeakHoldColor,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement whether the block succeeds or throws, so a
        // failing row read does not leak it.
        _stmt.close()
      }
    }
  }

  public override fun getLocalProfiles(): Flow<List<ColorProfileEntity>> {
    // Returns only local profiles, those with no syncId, sorted by name. Together with
    // getServerProfiles it covers every row getAll returns.
    val _sql: String = "SELECT * FROM color_profiles WHERE syncId IS NULL ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("color_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLabelColor: Int = getColumnIndexOrThrow(_stmt, "labelColor")
        val _columnIndexOfValueColor: Int = getColumnIndexOrThrow(_stmt, "valueColor")
        val _columnIndexOfNeedleColor: Int = getColumnIndexOrThrow(_stmt, "needleColor")
        val _columnIndexOfScaleColor: Int = getColumnIndexOrThrow(_stmt, "scaleColor")
        val _columnIndexOfPeakHoldColor: Int = getColumnIndexOrThrow(_stmt, "peakHoldColor")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ColorProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ColorProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLabelColor: Long
          _tmpLabelColor = _stmt.getLong(_columnIndexOfLabelColor)
          val _tmpValueColor: Long
          _tmpValueColor = _stmt.getLong(_columnIndexOfValueColor)
          val _tmpNeedleColor: Long
          _tmpNeedleColor = _stmt.getLong(_columnIndexOfNeedleColor)
          val _tmpScaleColor: Long
          _tmpScaleColor = _stmt.getLong(_columnIndexOfScaleColor)
          val _tmpPeakHoldColor: Long
          _tmpPeakHoldColor = _stmt.getLong(_columnIndexOfPeakHoldColor)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = ColorProfileEntity(
            id = _tmpId,
            name = _tmpName,
            labelColor = _tmpLabelColor,
            valueColor = _tmpValueColor,
            needleColor = _tmpNeedleColor,
            scaleColor = _tmpScaleColor,
            peakHoldColor = _tmpPeakHoldColor,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getServerProfiles(): Flow<List<ColorProfileEntity>> {
    // The complement of getLocalProfiles: every row that has a syncId, sorted by name.
    val _sql: String = "SELECT * FROM color_profiles WHERE syncId IS NOT NULL ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("color_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLabelColor: Int = getColumnIndexOrThrow(_stmt, "labelColor")
        val _columnIndexOfValueColor: Int = getColumnIndexOrThrow(_stmt, "valueColor")
        val _columnIndexOfNeedleColor: Int = getColumnIndexOrThrow(_stmt, "needleColor")
        val _columnIndexOfScaleColor: Int = getColumnIndexOrThrow(_stmt, "scaleColor")
        val _columnIndexOfPeakHoldColor: Int = getColumnIndexOrThrow(_stmt, "peakHoldColor")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ColorProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ColorProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLabelColor: Long
          _tmpLabelColor = _stmt.getLong(_columnIndexOfLabelColor)
          val _tmpValueColor: Long
          _tmpValueColor = _stmt.getLong(_columnIndexOfValueColor)
          val _tmpNeedleColor: Long
          _tmpNeedleColor = _stmt.getLong(_columnIndexOfNeedleColor)
          val _tmpScaleColor: Long
          _tmpScaleColor = _stmt.getLong(_columnIndexOfScaleColor)
          val _tmpPeakHoldColor: Long
          _tmpPeakHoldColor = _stmt.getLong(_columnIndexOfPeakHoldColor)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = ColorProfileEntity(
            id = _tmpId,
            name = _tmpName,
            labelColor = _tmpLabelColor,
            valueColor = _tmpValueColor,
            needleColor = _tmpNeedleColor,
            scaleColor = _tmpScaleColor,
            peakHoldColor = _tmpPeakHoldColor,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): ColorProfileEntity? {
    val _sql: String = "SELECT * FROM color_profiles WHERE id = ?"
    // true marks the call read-only and false keeps it outside a transaction. The call suspends
    // until Room provides a connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLabelColor: Int = getColumnIndexOrThrow(_stmt, "labelColor")
        val _columnIndexOfValueColor: Int = getColumnIndexOrThrow(_stmt, "valueColor")
        val _columnIndexOfNeedleColor: Int = getColumnIndexOrThrow(_stmt, "needleColor")
        val _columnIndexOfScaleColor: Int = getColumnIndexOrThrow(_stmt, "scaleColor")
        val _columnIndexOfPeakHoldColor: Int = getColumnIndexOrThrow(_stmt, "peakHoldColor")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: ColorProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLabelColor: Long
          _tmpLabelColor = _stmt.getLong(_columnIndexOfLabelColor)
          val _tmpValueColor: Long
          _tmpValueColor = _stmt.getLong(_columnIndexOfValueColor)
          val _tmpNeedleColor: Long
          _tmpNeedleColor = _stmt.getLong(_columnIndexOfNeedleColor)
          val _tmpScaleColor: Long
          _tmpScaleColor = _stmt.getLong(_columnIndexOfScaleColor)
          val _tmpPeakHoldColor: Long
          _tmpPeakHoldColor = _stmt.getLong(_columnIndexOfPeakHoldColor)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _result = ColorProfileEntity(
            id = _tmpId,
            name = _tmpName,
            labelColor = _tmpLabelColor,
            valueColor = _tmpValueColor,
            needleColor = _tmpNeedleColor,
            scaleColor = _tmpScaleColor,
            peakHoldColor = _tmpPeakHoldColor,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a writer inside a transaction, so the row is either fully written or not written at
   * all.
   */
  public override suspend fun insert(entity: ColorProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfColorProfileEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written in one transaction, so if one row fails, the rows before it are
   * rolled back too. An empty list writes nothing.
   */
  public override suspend fun insertAll(entities: List<ColorProfileEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfColorProfileEntity.insert(_connection, entities)
  }

  /**
   * Removes the row whose id equals entity.id. When nothing matches, nothing is deleted and no
   * exception is thrown.
   */
  public override suspend fun delete(entity: ColorProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfColorProfileEntity.handle(_connection, entity)
  }

  /**
   * Same effect as delete but needs only the id. Unlike GroupTemplateDao_Impl.deleteTemplate, it
   * does not report how many rows were removed.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM color_profiles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step runs the DELETE once. Its boolean result is discarded because a DELETE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every profile, local and server alike, in one statement inside a write transaction.
   */
  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM color_profiles"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllServerProfiles(): Unit {
    // Drops only rows that have a syncId, which is the same set getServerProfiles returns, and
    // leaves every local profile in place.
    val _sql: String = "DELETE FROM color_profiles WHERE syncId IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBySyncId(syncId: String): ColorProfileEntity? {
    // LIMIT 1 stops after the first matching row. A null result means no profile carries that
    // syncId.
    val _sql: String = "SELECT * FROM color_profiles WHERE syncId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLabelColor: Int = getColumnIndexOrThrow(_stmt, "labelColor")
        val _columnIndexOfValueColor: Int = getColumnIndexOrThrow(_stmt, "valueColor")
        val _columnIndexOfNeedleColor: Int = getColumnIndexOrThrow(_stmt, "needleColor")
        val _columnIndexOfScaleColor: Int = getColumnIndexOrThrow(_stmt, "scaleColor")
        val _columnIndexOfPeakHoldColor: Int = getColumnIndexOrThrow(_stmt, "peakHoldColor")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: ColorProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLabelColor: Long
          _tmpLabelColor = _stmt.getLong(_columnIndexOfLabelColor)
          val _tmpValueColor: Long
          _tmpValueColor = _stmt.getLong(_columnIndexOfValueColor)
          val _tmpNeedleColor: Long
          _tmpNeedleColor = _stmt.getLong(_columnIndexOfNeedleColor)
          val _tmpScaleColor: Long
          _tmpScaleColor = _stmt.getLong(_columnIndexOfScaleColor)
          val _tmpPeakHoldColor: Long
          _tmpPeakHoldColor = _stmt.getLong(_columnIndexOfPeakHoldColor)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _result = ColorProfileEntity(
            id = _tmpId,
            name = _tmpName,
            labelColor = _tmpLabelColor,
            valueColor = _tmpValueColor,
            needleColor = _tmpNeedleColor,
            scaleColor = _tmpScaleColor,
            peakHoldColor = _tmpPeakHoldColor,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to text or a 64-bit
     * integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
