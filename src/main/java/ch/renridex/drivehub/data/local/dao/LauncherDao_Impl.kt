/*
 * Maps LayoutEntity and ElementEntity objects to and from rows of the layouts and elements tables,
 * using prepared SQLite statements on connections lent by the shared RoomDatabase. Plain reads go
 * through performSuspending on a read-only connection outside a transaction. Single-statement
 * writes ask for a writer connection inside a transaction, so a failing call keeps none of its
 * changes. Each query prepares its statement, binds arguments by 1-based position, finds result
 * columns by name, steps through the rows and closes the statement in a finally block. The Flow
 * methods rerun their query whenever Room reports a write to the table they name, while inserts
 * and the layout update reuse three adapters built once in init.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.local.entity.LayoutEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements LauncherDao over the layouts and elements tables. The @Transaction
 * methods run the interface's own bodies inside one transaction.
 */
@Suppress("ktlint")
public class LauncherDao_Impl(
  __db: RoomDatabase,
) : LauncherDao {
  /**
   * Shared by every method below. Each call borrows a connection through performSuspending,
   * createFlow or performInTransactionSuspending, and no field keeps a connection between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertLayout. The positions used in its bind() must stay in
   * step with the column list in its createQuery().
   */
  private val __insertAdapterOfLayoutEntity: EntityInsertAdapter<LayoutEntity>

  /**
   * Used only by updateLayout. Its statement has ten placeholders: the nine columns of the SET
   * list, then the id again for the WHERE clause.
   */
  private val __updateAdapterOfLayoutEntity: EntityDeleteOrUpdateAdapter<LayoutEntity>

  /**
   * Used by insertElement and insertElements. Element ids are text and are bound exactly as given,
   * so SQLite never generates one and the caller must supply it.
   */
  private val __insertAdapterOfElementEntity: EntityInsertAdapter<ElementEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes any existing row that clashes on a unique key before inserting.
    // Saving a layout whose nonzero id is already in the table therefore replaces that row instead
    // of throwing.
    this.__insertAdapterOfLayoutEntity = object : EntityInsertAdapter<LayoutEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id to a new row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `layouts` (`id`,`name`,`isActive`,`designWidth`,`designHeight`,`targetDpi`,`syncId`,`revision`,`layoutSource`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Binds one layout in the column order of the query above. SQLite has no boolean type, so
      // isActive becomes 1 or 0, and the Int fields are widened to Long, which never loses a
      // value. Example: a layout with id 0 and isActive true binds 0 at position 1, which nullif
      // turns into NULL, and binds 1 at position 3.
      protected override fun bind(statement: SQLiteStatement, entity: LayoutEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.designWidth.toLong())
        statement.bindLong(5, entity.designHeight.toLong())
        statement.bindLong(6, entity.targetDpi.toLong())
        // syncId is the only nullable layout field, so a null is bound as SQL NULL instead of
        // being passed to bindText.
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSyncId)
        }
        statement.bindLong(8, entity.revision.toLong())
        statement.bindText(9, entity.layoutSource)
      }
    }
    // Each bind call below fills one positional placeholder. Position 10 belongs to the WHERE
    // clause and not to the SET list.
    this.__updateAdapterOfLayoutEntity = object : EntityDeleteOrUpdateAdapter<LayoutEntity>() {
      // The row is matched by its primary key, bound last; a key with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `layouts` SET `id` = ?,`name` = ?,`isActive` = ?,`designWidth` = ?,`designHeight` = ?,`targetDpi` = ?,`syncId` = ?,`revision` = ?,`layoutSource` = ? WHERE `id` = ?"

      // Uses the same nine bindings as the insert adapter, plus the id again at position 10.
      // Example: a layout with id 5 binds 5 at positions 1 and 10, so row 5 is rewritten in place.
      // Because SET receives the same id that WHERE matches, this path never changes a row's key.
      protected override fun bind(statement: SQLiteStatement, entity: LayoutEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.designWidth.toLong())
        statement.bindLong(5, entity.designHeight.toLong())
        statement.bindLong(6, entity.targetDpi.toLong())
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSyncId)
        }
        statement.bindLong(8, entity.revision.toLong())
        statement.bindText(9, entity.layoutSource)
        statement.bindLong(10, entity.id)
      }
    }
    // Every column is bound, including id, and there is no nullif here. Inserting an element with
    // an id that clashes on a unique key replaces the old row.
    this.__insertAdapterOfElementEntity = object : EntityInsertAdapter<ElementEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `elements` (`id`,`layoutId`,`type`,`x`,`y`,`width`,`height`,`zIndex`,`visible`,`configJson`,`pagesJson`,`activePageIndex`,`pageSwitchBehavior`,`title`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // x, y, width and height are Floats widened to Double for binding. Reading them back with
      // getDouble().toFloat() gives the same Float, because every Float converts exactly to a
      // Double.
      protected override fun bind(statement: SQLiteStatement, entity: ElementEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.layoutId)
        statement.bindText(3, entity.type)
        statement.bindDouble(4, entity.x.toDouble())
        statement.bindDouble(5, entity.y.toDouble())
        statement.bindDouble(6, entity.width.toDouble())
        statement.bindDouble(7, entity.height.toDouble())
        statement.bindLong(8, entity.zIndex.toLong())
        // visible follows the same 1/0 convention as isActive, and the readers below treat any
        // nonzero stored value as true.
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.configJson)
        statement.bindText(11, entity.pagesJson)
        statement.bindLong(12, entity.activePageIndex.toLong())
        statement.bindText(13, entity.pageSwitchBehavior)
        // title is the only nullable element field, so null is bound as SQL NULL.
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTitle)
        }
      }
    }
  }

  /**
   * Counts all rows of layouts. An empty table gives 0.
   */
  public override suspend fun countLayouts(): Int {
    val _sql: String = "SELECT COUNT(*) FROM layouts"
    // The two flags ask for a read-only connection and no transaction. Every plain read in this
    // class passes the same pair, and every single-statement write passes false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, even for an empty table, so step() is true and
        // the count is read here. The else branch is a fallback that also yields 0.
        if (_stmt.step()) {
          // SQLite returns the count as a 64-bit integer, and toInt() keeps the value only while
          // it fits in an Int.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        // Runs in finally, so the statement is released even when step() or a column read throws.
        // The exception still reaches the caller.
        _stmt.close()
      }
    }
  }

  /**
   * Counts only rows whose layoutSource equals the argument exactly. Example: with sources A, A
   * and B stored, passing A returns 2 and an unknown source returns 0.
   */
  public override suspend fun countLayoutsBySource(source: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM layouts WHERE layoutSource = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters are 1-based, so the single argument goes to position 1.
        _stmt.bindText(_argIndex, source)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every layout into a new list, which is empty rather than null when the table has no
   * rows. There is no ORDER BY, so SQLite promises no row order.
   */
  public override suspend fun getAllLayouts(): List<LayoutEntity> {
    val _sql: String = "SELECT * FROM layouts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name once, before the loop, so the column order that SELECT *
        // produces does not matter. A column missing from the table makes getColumnIndexOrThrow
        // throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        val _result: MutableList<LayoutEntity> = mutableListOf()
        // step() returns false after the last row, which ends the loop. Each true step yields one
        // LayoutEntity.
        while (_stmt.step()) {
          val _item: LayoutEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // The value is narrowed to Int and compared with 0, so 1 reads as true and so would any
          // other nonzero value.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          // syncId may be NULL, so isNull is checked before getText and null is kept as null.
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          // Named arguments tie each value to its field, so reordering the constructor's
          // parameters would not shift values between fields.
          _item = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
          )
          _result.add(_item)
        }
        // The list is the block's result. It holds Kotlin values already read from the row, so it
        // stays usable after finally closes the statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at once without querying. The query runs when the Flow is collected and again after
   * every write Room reports on layouts, and each run emits a fresh list.
   */
  public override fun observeLayouts(): Flow<List<LayoutEntity>> {
    val _sql: String = "SELECT * FROM layouts"
    // false means the query is not wrapped in a transaction. The array names the only table whose
    // writes trigger a rerun, so changes to elements never make this Flow emit.
    return createFlow(__db, false, arrayOf("layouts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The row mapping is the same as in getAllLayouts. A change to the layout columns has to
        // be made in each reader, because each one copies this mapping.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        val _result: MutableList<LayoutEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LayoutEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _item = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one layout by id and returns null when no row has it. The query has no LIMIT, but
   * only the first row is read.
   */
  public override suspend fun getLayout(id: Long): LayoutEntity? {
    val _sql: String = "SELECT * FROM layouts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        // A false first step means no row matched, so the result is null rather than an exception.
        val _result: LayoutEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _result = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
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
   * Returns a layout whose syncId equals the argument, or null. If several rows share that syncId,
   * LIMIT 1 without ORDER BY leaves open which one comes back. Rows with a NULL syncId never
   * match, because = with NULL is never true in SQL.
   */
  public override suspend fun getLayoutBySyncId(syncId: String): LayoutEntity? {
    val _sql: String = "SELECT * FROM layouts WHERE syncId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        val _result: LayoutEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _result = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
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
   * Works the same way as getLayoutBySyncId but matches on name. With duplicate names, any one of
   * the matching rows may be returned.
   */
  public override suspend fun getLayoutByName(name: String): LayoutEntity? {
    val _sql: String = "SELECT * FROM layouts WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        val _result: LayoutEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _result = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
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
   * Picks a row with isActive = 1. The adapters only ever store 1 or 0, so = 1 finds every active
   * row they wrote. If several rows are active, LIMIT 1 returns one of them in no set order.
   */
  public override suspend fun getActiveLayout(): LayoutEntity? {
    val _sql: String = "SELECT * FROM layouts WHERE isActive = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        // If no layout is active, the result is null rather than an exception.
        val _result: LayoutEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _result = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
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
   * Flow form of getActiveLayout. It emits null while no layout is active, and it reruns after
   * every write to layouts, including writes that leave the active layout unchanged, so it may
   * emit the same value twice.
   */
  public override fun observeActiveLayout(): Flow<LayoutEntity?> {
    val _sql: String = "SELECT * FROM layouts WHERE isActive = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("layouts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfDesignWidth: Int = getColumnIndexOrThrow(_stmt, "designWidth")
        val _columnIndexOfDesignHeight: Int = getColumnIndexOrThrow(_stmt, "designHeight")
        val _columnIndexOfTargetDpi: Int = getColumnIndexOrThrow(_stmt, "targetDpi")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfLayoutSource: Int = getColumnIndexOrThrow(_stmt, "layoutSource")
        val _result: LayoutEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpDesignWidth: Int
          _tmpDesignWidth = _stmt.getLong(_columnIndexOfDesignWidth).toInt()
          val _tmpDesignHeight: Int
          _tmpDesignHeight = _stmt.getLong(_columnIndexOfDesignHeight).toInt()
          val _tmpTargetDpi: Int
          _tmpTargetDpi = _stmt.getLong(_columnIndexOfTargetDpi).toInt()
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpLayoutSource: String
          _tmpLayoutSource = _stmt.getText(_columnIndexOfLayoutSource)
          _result = LayoutEntity(
            id = _tmpId,
            name = _tmpName,
            isActive = _tmpIsActive,
            designWidth = _tmpDesignWidth,
            designHeight = _tmpDesignHeight,
            targetDpi = _tmpTargetDpi,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            layoutSource = _tmpLayoutSource,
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
   * Sets isActive to 0 on every layout. getTotalChangedRows counts every row the UPDATE touched,
   * not only the rows that were 1. Example: three layouts with one active returns 3, and an empty
   * table returns 0.
   */
  public override suspend fun clearActiveFlags(): Int {
    val _sql: String = "UPDATE layouts SET isActive = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The result of step() is ignored because an UPDATE produces no rows. Its effect is read
        // afterward through the connection's change count.
        _stmt.step()
        // This must run after step() and on the same connection, because it reports the rows
        // changed by the latest statement there.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rowid that insertAndReturnId reports for the inserted row. Example: a layout with
   * id 0 is bound as NULL, SQLite picks the next id, say 7, and 7 comes back. A layout that
   * already has id 7 replaces row 7.
   */
  public override suspend fun insertLayout(layout: LayoutEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLayoutEntity.insertAndReturnId(_connection, layout)
  }

  /**
   * Writes every field of layout into the row whose id matches. The row count from handle is
   * dropped, so the caller cannot tell a miss from a hit. Under UPDATE OR ABORT, a constraint
   * violation undoes this statement and throws.
   */
  public override suspend fun updateLayout(layout: LayoutEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLayoutEntity.handle(_connection, layout)
  }

  /**
   * Runs the interface's body in one transaction; its inner calls join that transaction.
   */
  public override suspend fun insertLayoutWithActive(layout: LayoutEntity): Long = performInTransactionSuspending(__db) {
    super@LauncherDao_Impl.insertLayoutWithActive(layout)
  }

  /**
   * Follows the same pattern as insertLayoutWithActive. The interface body runs in one
   * transaction, so a throw from any of its calls rolls back all of that body's writes, and other
   * connections see only the committed result.
   */
  public override suspend fun setActiveLayout(layoutId: Long): Unit = performInTransactionSuspending(__db) {
    super@LauncherDao_Impl.setActiveLayout(layoutId)
  }

  /**
   * Deletes rows with this id from layouts and returns how many went. Example: an existing id
   * returns 1 and a missing id returns 0. Only the layouts table is named in this statement.
   */
  public override suspend fun deleteLayout(id: Long): Int {
    val _sql: String = "DELETE FROM layouts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the elements of one layout, or an empty list for an unknown layoutId. There is no
   * ORDER BY, so callers that need zIndex order must sort the list themselves.
   */
  public override suspend fun getElements(layoutId: Long): List<ElementEntity> {
    val _sql: String = "SELECT * FROM elements WHERE layoutId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, layoutId)
        // Fourteen columns are resolved by name up front, one for each ElementEntity field set
        // below.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayoutId: Int = getColumnIndexOrThrow(_stmt, "layoutId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfZIndex: Int = getColumnIndexOrThrow(_stmt, "zIndex")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfPagesJson: Int = getColumnIndexOrThrow(_stmt, "pagesJson")
        val _columnIndexOfActivePageIndex: Int = getColumnIndexOrThrow(_stmt, "activePageIndex")
        val _columnIndexOfPageSwitchBehavior: Int = getColumnIndexOrThrow(_stmt, "pageSwitchBehavior")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<ElementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ElementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayoutId: Long
          _tmpLayoutId = _stmt.getLong(_columnIndexOfLayoutId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpX: Float
          // Coordinates come back as Double and are narrowed to Float, which reverses the widening
          // done in the element adapter.
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpWidth: Float
          _tmpWidth = _stmt.getDouble(_columnIndexOfWidth).toFloat()
          val _tmpHeight: Float
          _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
          val _tmpZIndex: Int
          // zIndex and activePageIndex are stored as integers and narrowed with toInt(), so they
          // round-trip only while they stay within the Int range.
          _tmpZIndex = _stmt.getLong(_columnIndexOfZIndex).toInt()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpConfigJson: String
          // configJson and pagesJson come back as raw text, and nothing in this class parses or
          // checks them.
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpPagesJson: String
          _tmpPagesJson = _stmt.getText(_columnIndexOfPagesJson)
          val _tmpActivePageIndex: Int
          _tmpActivePageIndex = _stmt.getLong(_columnIndexOfActivePageIndex).toInt()
          val _tmpPageSwitchBehavior: String
          _tmpPageSwitchBehavior = _stmt.getText(_columnIndexOfPageSwitchBehavior)
          // title may be NULL, so isNull is checked before getText to keep null as null.
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          _item = ElementEntity(
            id = _tmpId,
            layoutId = _tmpLayoutId,
            type = _tmpType,
            x = _tmpX,
            y = _tmpY,
            width = _tmpWidth,
            height = _tmpHeight,
            zIndex = _tmpZIndex,
            visible = _tmpVisible,
            configJson = _tmpConfigJson,
            pagesJson = _tmpPagesJson,
            activePageIndex = _tmpActivePageIndex,
            pageSwitchBehavior = _tmpPageSwitchBehavior,
            title = _tmpTitle,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getElements without the layoutId filter, so it returns every element
   * of every layout in no defined order.
   */
  public override suspend fun getAllElements(): List<ElementEntity> {
    val _sql: String = "SELECT * FROM elements"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayoutId: Int = getColumnIndexOrThrow(_stmt, "layoutId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfZIndex: Int = getColumnIndexOrThrow(_stmt, "zIndex")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfPagesJson: Int = getColumnIndexOrThrow(_stmt, "pagesJson")
        val _columnIndexOfActivePageIndex: Int = getColumnIndexOrThrow(_stmt, "activePageIndex")
        val _columnIndexOfPageSwitchBehavior: Int = getColumnIndexOrThrow(_stmt, "pageSwitchBehavior")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<ElementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ElementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayoutId: Long
          _tmpLayoutId = _stmt.getLong(_columnIndexOfLayoutId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpWidth: Float
          _tmpWidth = _stmt.getDouble(_columnIndexOfWidth).toFloat()
          val _tmpHeight: Float
          _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
          val _tmpZIndex: Int
          _tmpZIndex = _stmt.getLong(_columnIndexOfZIndex).toInt()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpConfigJson: String
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpPagesJson: String
          _tmpPagesJson = _stmt.getText(_columnIndexOfPagesJson)
          val _tmpActivePageIndex: Int
          _tmpActivePageIndex = _stmt.getLong(_columnIndexOfActivePageIndex).toInt()
          val _tmpPageSwitchBehavior: String
          _tmpPageSwitchBehavior = _stmt.getText(_columnIndexOfPageSwitchBehavior)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          _item = ElementEntity(
            id = _tmpId,
            layoutId = _tmpLayoutId,
            type = _tmpType,
            x = _tmpX,
            y = _tmpY,
            width = _tmpWidth,
            height = _tmpHeight,
            zIndex = _tmpZIndex,
            visible = _tmpVisible,
            configJson = _tmpConfigJson,
            pagesJson = _tmpPagesJson,
            activePageIndex = _tmpActivePageIndex,
            pageSwitchBehavior = _tmpPageSwitchBehavior,
            title = _tmpTitle,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one element by its text id. It returns null when nothing matches and reads only the
   * first row.
   */
  public override suspend fun getElement(id: String): ElementEntity? {
    val _sql: String = "SELECT * FROM elements WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound with bindText because element ids are strings, unlike the Long ids of layouts.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayoutId: Int = getColumnIndexOrThrow(_stmt, "layoutId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfZIndex: Int = getColumnIndexOrThrow(_stmt, "zIndex")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfPagesJson: Int = getColumnIndexOrThrow(_stmt, "pagesJson")
        val _columnIndexOfActivePageIndex: Int = getColumnIndexOrThrow(_stmt, "activePageIndex")
        val _columnIndexOfPageSwitchBehavior: Int = getColumnIndexOrThrow(_stmt, "pageSwitchBehavior")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: ElementEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayoutId: Long
          _tmpLayoutId = _stmt.getLong(_columnIndexOfLayoutId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpWidth: Float
          _tmpWidth = _stmt.getDouble(_columnIndexOfWidth).toFloat()
          val _tmpHeight: Float
          _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
          val _tmpZIndex: Int
          _tmpZIndex = _stmt.getLong(_columnIndexOfZIndex).toInt()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpConfigJson: String
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpPagesJson: String
          _tmpPagesJson = _stmt.getText(_columnIndexOfPagesJson)
          val _tmpActivePageIndex: Int
          _tmpActivePageIndex = _stmt.getLong(_columnIndexOfActivePageIndex).toInt()
          val _tmpPageSwitchBehavior: String
          _tmpPageSwitchBehavior = _stmt.getText(_columnIndexOfPageSwitchBehavior)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          _result = ElementEntity(
            id = _tmpId,
            layoutId = _tmpLayoutId,
            type = _tmpType,
            x = _tmpX,
            y = _tmpY,
            width = _tmpWidth,
            height = _tmpHeight,
            zIndex = _tmpZIndex,
            visible = _tmpVisible,
            configJson = _tmpConfigJson,
            pagesJson = _tmpPagesJson,
            activePageIndex = _tmpActivePageIndex,
            pageSwitchBehavior = _tmpPageSwitchBehavior,
            title = _tmpTitle,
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
   * The layoutId is bound into every run and stays fixed for the Flow's lifetime. Any write to
   * elements reruns the query, including writes to other layouts' rows, so the Flow can emit a
   * list equal to the previous one.
   */
  public override fun observeElements(layoutId: Long): Flow<List<ElementEntity>> {
    val _sql: String = "SELECT * FROM elements WHERE layoutId = ?"
    // Only elements is named here, so a write that touches layouts alone does not make this Flow
    // emit.
    return createFlow(__db, false, arrayOf("elements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, layoutId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayoutId: Int = getColumnIndexOrThrow(_stmt, "layoutId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfZIndex: Int = getColumnIndexOrThrow(_stmt, "zIndex")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfPagesJson: Int = getColumnIndexOrThrow(_stmt, "pagesJson")
        val _columnIndexOfActivePageIndex: Int = getColumnIndexOrThrow(_stmt, "activePageIndex")
        val _columnIndexOfPageSwitchBehavior: Int = getColumnIndexOrThrow(_stmt, "pageSwitchBehavior")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<ElementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ElementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayoutId: Long
          _tmpLayoutId = _stmt.getLong(_columnIndexOfLayoutId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpWidth: Float
          _tmpWidth = _stmt.getDouble(_columnIndexOfWidth).toFloat()
          val _tmpHeight: Float
          _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
          val _tmpZIndex: Int
          _tmpZIndex = _stmt.getLong(_columnIndexOfZIndex).toInt()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpConfigJson: String
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpPagesJson: String
          _tmpPagesJson = _stmt.getText(_columnIndexOfPagesJson)
          val _tmpActivePageIndex: Int
          _tmpActivePageIndex = _stmt.getLong(_columnIndexOfActivePageIndex).toInt()
          val _tmpPageSwitchBehavior: String
          _tmpPageSwitchBehavior = _stmt.getText(_columnIndexOfPageSwitchBehavior)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          _item = ElementEntity(
            id = _tmpId,
            layoutId = _tmpLayoutId,
            type = _tmpType,
            x = _tmpX,
            y = _tmpY,
            width = _tmpWidth,
            height = _tmpHeight,
            zIndex = _tmpZIndex,
            visible = _tmpVisible,
            configJson = _tmpConfigJson,
            pagesJson = _tmpPagesJson,
            activePageIndex = _tmpActivePageIndex,
            pageSwitchBehavior = _tmpPageSwitchBehavior,
            title = _tmpTitle,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow over the whole elements table. Every write to elements triggers a new full list, however
   * many rows changed.
   */
  public override fun getAllElementsFlow(): Flow<List<ElementEntity>> {
    val _sql: String = "SELECT * FROM elements"
    return createFlow(__db, false, arrayOf("elements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayoutId: Int = getColumnIndexOrThrow(_stmt, "layoutId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfZIndex: Int = getColumnIndexOrThrow(_stmt, "zIndex")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfPagesJson: Int = getColumnIndexOrThrow(_stmt, "pagesJson")
        val _columnIndexOfActivePageIndex: Int = getColumnIndexOrThrow(_stmt, "activePageIndex")
        val _columnIndexOfPageSwitchBehavior: Int = getColumnIndexOrThrow(_stmt, "pageSwitchBehavior")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<ElementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ElementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayoutId: Long
          _tmpLayoutId = _stmt.getLong(_columnIndexOfLayoutId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpWidth: Float
          _tmpWidth = _stmt.getDouble(_columnIndexOfWidth).toFloat()
          val _tmpHeight: Float
          _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
          val _tmpZIndex: Int
          _tmpZIndex = _stmt.getLong(_columnIndexOfZIndex).toInt()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpConfigJson: String
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpPagesJson: String
          _tmpPagesJson = _stmt.getText(_columnIndexOfPagesJson)
          val _tmpActivePageIndex: Int
          _tmpActivePageIndex = _stmt.getLong(_columnIndexOfActivePageIndex).toInt()
          val _tmpPageSwitchBehavior: String
          _tmpPageSwitchBehavior = _stmt.getText(_columnIndexOfPageSwitchBehavior)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          _item = ElementEntity(
            id = _tmpId,
            layoutId = _tmpLayoutId,
            type = _tmpType,
            x = _tmpX,
            y = _tmpY,
            width = _tmpWidth,
            height = _tmpHeight,
            zIndex = _tmpZIndex,
            visible = _tmpVisible,
            configJson = _tmpConfigJson,
            pagesJson = _tmpPagesJson,
            activePageIndex = _tmpActivePageIndex,
            pageSwitchBehavior = _tmpPageSwitchBehavior,
            title = _tmpTitle,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All elements go in within one transaction, so if any insert throws, none of the list is kept.
   * An empty list inserts nothing.
   */
  public override suspend fun insertElements(elements: List<ElementEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfElementEntity.insert(_connection, elements)
  }

  /**
   * Single-element form of insertElements with the same replace-on-clash behavior.
   */
  public override suspend fun insertElement(element: ElementEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfElementEntity.insert(_connection, element)
  }

  /**
   * Removes every element with this layoutId and returns the count. Example: a layout with 4
   * elements returns 4, and a second call returns 0.
   */
  public override suspend fun deleteElementsForLayout(layoutId: Long): Int {
    val _sql: String = "DELETE FROM elements WHERE layoutId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, layoutId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the element with this id and returns the number of rows removed, which is 0 when no
   * row had it.
   */
  public override suspend fun deleteElement(id: String): Int {
    val _sql: String = "DELETE FROM elements WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteElements(ids: List<String>): Int {
    // One placeholder per id, so the statement matches the list's size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM elements WHERE id IN (")
    val _inputSize: Int = ids.size
    // Example: for ids "a", "b" and "c" the statement becomes DELETE FROM elements WHERE id IN
    // (?,?,?). Each id takes one host parameter, so the list's size is bounded by SQLite's limit
    // on parameters. SQLite accepts an empty IN list, so an empty ids list matches nothing and
    // returns 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built before a connection is taken, because its shape depends only on the size of
    // the list.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in list order, matching the placeholders from left to right. _argIndex
        // starts at 1 and rises once per id.
        for (_item in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // Counts only rows actually deleted. Unknown ids, or an id listed twice, make this smaller
        // than ids.size.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface body that changes a layout's elements inside one transaction. A throw
   * part-way rolls back every write that body made, and other connections never see the elements
   * half changed.
   */
  public override suspend fun updateLayoutElements(layoutId: Long, newElements: List<ElementEntity>): Unit = performInTransactionSuspending(__db) {
    super@LauncherDao_Impl.updateLayoutElements(layoutId, newElements)
  }

  public companion object {
    /**
     * The list is empty because each field maps straight to an integer, real or text column
     * through the bind and get calls above, so no converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
