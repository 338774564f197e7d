/*
 * Maps RadioStationEntity objects to and from rows of the radio_stations table through Room's
 * connection-level statement API. Writes use three adapters built once in init. Each adapter pairs
 * an SQL string with a bind step that fills positional parameters from entity fields, and the
 * insert, update and delete methods hand a connection to them. Reads prepare a new statement on
 * every run, look up column indices by name, step through the rows and build one entity per row.
 * The Flow methods re-run their query whenever radio_stations is invalidated, while the suspend
 * methods run once and return.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements RadioDao over the radio_stations table.
 */
@Suppress("ktlint")
public class RadioDao_Impl(
  __db: RoomDatabase,
) : RadioDao {
  /**
   * Every query and adapter call in this class runs against this database; init copies it from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfRadioStationEntity: EntityInsertAdapter<RadioStationEntity>

  private val __updateAdapterOfRadioStationEntity: EntityDeleteOrUpdateAdapter<RadioStationEntity>

  private val __deleteAdapterOfRadioStationEntity: EntityDeleteOrUpdateAdapter<RadioStationEntity>
  /**
   * Builds each adapter once, so every later insert, update or delete reuses the same SQL and bind
   * logic.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRadioStationEntity = object : EntityInsertAdapter<RadioStationEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id to a new row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `radio_stations` (`id`,`name`,`streamUrl`,`iconPath`,`orderIndex`,`listId`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RadioStationEntity) {
        // Parameter 1 goes through nullif, so an id of 0 inserts a new row, while an id of 5 makes
        // INSERT OR REPLACE overwrite the existing row 5.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.streamUrl)
        // bindText takes a non-null String, so a missing icon path must be bound as SQL NULL
        // instead.
        val _tmpIconPath: String? = entity.iconPath
        if (_tmpIconPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpIconPath)
        }
        // The Int order index is widened to Long because SQLite integer binding takes Long.
        statement.bindLong(5, entity.orderIndex.toLong())
        statement.bindText(6, entity.listId)
      }
    }
    this.__updateAdapterOfRadioStationEntity = object : EntityDeleteOrUpdateAdapter<RadioStationEntity>() {
      // The row is matched by its primary key, bound last; a key with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `radio_stations` SET `id` = ?,`name` = ?,`streamUrl` = ?,`iconPath` = ?,`orderIndex` = ?,`listId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RadioStationEntity) {
        // Parameters 1 and 7 both get entity.id, so the SET clause writes the key back unchanged
        // and never moves a row to another id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.streamUrl)
        val _tmpIconPath: String? = entity.iconPath
        if (_tmpIconPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpIconPath)
        }
        statement.bindLong(5, entity.orderIndex.toLong())
        statement.bindText(6, entity.listId)
        statement.bindLong(7, entity.id)
      }
    }
    // Only the id is bound, so any entity with a matching id deletes the row, even if its other
    // fields differ from what is stored.
    this.__deleteAdapterOfRadioStationEntity = object : EntityDeleteOrUpdateAdapter<RadioStationEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `radio_stations` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RadioStationEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * createFlow watches the named table, so any insert, update or delete on radio_stations makes
   * this block run again and emit a fresh list.
   */
  public override fun getAllStationsFlow(): Flow<List<RadioStationEntity>> {
    val _sql: String = "SELECT * FROM radio_stations ORDER BY orderIndex ASC"
    return createFlow(__db, false, arrayOf("radio_stations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, not by position, so SELECT * still maps correctly if the
        // table's column order changes. A missing column throws instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _result: MutableList<RadioStationEntity> = mutableListOf()
        // step() returns true once for each row in orderIndex order, so an empty table yields an
        // empty list rather than null.
        while (_stmt.step()) {
          val _item: RadioStationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpOrderIndex: Int
          // SQLite returns the integer as Long, and toInt keeps its low 32 bits; values written
          // from the Int field fit in that range.
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          _item = RadioStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
            listId = _tmpListId,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllStations(): List<RadioStationEntity> {
    val _sql: String = "SELECT * FROM radio_stations ORDER BY orderIndex ASC"
    // Runs the query once on a read-only connection outside a transaction and returns the finished
    // list instead of a stream.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _result: MutableList<RadioStationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RadioStationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          _item = RadioStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
            listId = _tmpListId,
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
   * Same mapping as getAllStationsFlow, but only rows whose listId equals the argument are
   * returned. It still re-emits on any change to radio_stations, including changes to other lists.
   */
  public override fun getStationsFlow(listId: String): Flow<List<RadioStationEntity>> {
    val _sql: String = "SELECT * FROM radio_stations WHERE listId = ? ORDER BY orderIndex ASC"
    return createFlow(__db, false, arrayOf("radio_stations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // listId is the only placeholder, so it binds at index 1.
        _stmt.bindText(_argIndex, listId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _result: MutableList<RadioStationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RadioStationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          _item = RadioStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
            listId = _tmpListId,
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
   * One-shot form of getStationsFlow: the same filter and ordering, read once.
   */
  public override suspend fun getStations(listId: String): List<RadioStationEntity> {
    val _sql: String = "SELECT * FROM radio_stations WHERE listId = ? ORDER BY orderIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, listId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _result: MutableList<RadioStationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RadioStationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          _item = RadioStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
            listId = _tmpListId,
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
   * For a list whose stations have order indices 0, 1 and 4, this returns 4. For a list with no
   * stations, MAX gives a single NULL row, so the result is null.
   */
  public override suspend fun getMaxOrderIndex(listId: String): Int? {
    val _sql: String = "SELECT MAX(orderIndex) FROM radio_stations WHERE listId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, listId)
        val _result: Int?
        if (_stmt.step()) {
          // Column 0 is the MAX value, the only column in the result.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0).toInt()
          }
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
   * Runs the insert as a write inside a transaction and returns the row id that SQLite reports for
   * the inserted or replaced row. This is the new id when the entity's id was 0.
   */
  public override suspend fun insertStation(station: RadioStationEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRadioStationEntity.insertAndReturnId(_connection, station)
  }

  /**
   * An id with no matching row changes nothing. A constraint violation aborts the statement and
   * surfaces as an exception.
   */
  public override suspend fun updateStation(station: RadioStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRadioStationEntity.handle(_connection, station)
  }

  /**
   * Matches only by primary key; deleting an id that is not stored has no effect.
   */
  public override suspend fun deleteStation(station: RadioStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfRadioStationEntity.handle(_connection, station)
  }

  /**
   * Deletes only the stations whose listId matches; rows belonging to other lists stay.
   */
  public override suspend fun clearAll(listId: String): Unit {
    val _sql: String = "DELETE FROM radio_stations WHERE listId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, listId)
        // A DELETE returns no rows, so a single step runs it to completion and its return value is
        // not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The entity's columns are plain text and integer types, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
