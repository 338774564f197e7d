/*
 * Keeps the TV station list in the tv_stations table and maps its rows to TvStationEntity. Three
 * adapters, built once in the constructor, cover insert-or-replace, update by id and delete by id.
 * Each write method runs one of them in a transaction on a writable connection. Both list reads
 * sort by orderIndex ascending: getAllStationsFlow as a Flow that reruns when the table changes,
 * and getAllStations once. getMaxOrderIndex returns the largest orderIndex, or null when the table
 * holds no stations.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TvDao over the tv_stations table.
 */
@Suppress("ktlint")
public class TvDao_Impl(
  __db: RoomDatabase,
) : TvDao {
  /**
   * Every method and adapter in this class runs against this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfTvStationEntity: EntityInsertAdapter<TvStationEntity>

  private val __updateAdapterOfTvStationEntity: EntityDeleteOrUpdateAdapter<TvStationEntity>

  private val __deleteAdapterOfTvStationEntity: EntityDeleteOrUpdateAdapter<TvStationEntity>
  init {
    this.__db = __db
    // A nonzero id is kept as given, so under OR REPLACE an entity with id 5 overwrites the row
    // with id 5, along with any other clashing row.
    this.__insertAdapterOfTvStationEntity = object : EntityInsertAdapter<TvStationEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id to a new row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tv_stations` (`id`,`name`,`streamUrl`,`iconPath`,`orderIndex`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TvStationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.streamUrl)
        val _tmpIconPath: String? = entity.iconPath
        if (_tmpIconPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpIconPath)
        }
        // orderIndex is an Int, widened to Long for binding. Reads narrow it back with toInt().
        statement.bindLong(5, entity.orderIndex.toLong())
      }
    }
    this.__updateAdapterOfTvStationEntity = object : EntityDeleteOrUpdateAdapter<TvStationEntity>() {
      // The row is matched by its primary key, bound last; a key with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `tv_stations` SET `id` = ?,`name` = ?,`streamUrl` = ?,`iconPath` = ?,`orderIndex` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TvStationEntity) {
        // The id is bound twice, once to SET at position 1 and once to WHERE at position 6, so the
        // key column is rewritten with its own value and never changes. OR ABORT undoes only this
        // statement when a constraint clashes, and it reports the error.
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
        statement.bindLong(6, entity.id)
      }
    }
    this.__deleteAdapterOfTvStationEntity = object : EntityDeleteOrUpdateAdapter<TvStationEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `tv_stations` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TvStationEntity) {
        // Only the id is bound, so the rest of the entity is ignored.
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override fun getAllStationsFlow(): Flow<List<TvStationEntity>> {
    // Stations are ordered lowest orderIndex first. Ties come in no set order.
    val _sql: String = "SELECT * FROM tv_stations ORDER BY orderIndex ASC"
    // The false means no transaction. Any change to tv_stations reruns the query and emits the
    // full sorted list again.
    return createFlow(__db, false, arrayOf("tv_stations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<TvStationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TvStationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          // iconPath may be NULL in the table. The isNull check keeps it null instead of reading
          // it as text.
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = TvStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllStations(): List<TvStationEntity> {
    val _sql: String = "SELECT * FROM tv_stations ORDER BY orderIndex ASC"
    // This runs the same query and mapping as getAllStationsFlow, but once, on a read-only
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<TvStationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TvStationEntity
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
          _item = TvStationEntity(
            id = _tmpId,
            name = _tmpName,
            streamUrl = _tmpStreamUrl,
            iconPath = _tmpIconPath,
            orderIndex = _tmpOrderIndex,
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
   * An id of 0 gets a new key from SQLite. The new key is not returned, so the caller's entity
   * still holds 0.
   */
  public override suspend fun insertStation(station: TvStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTvStationEntity.insert(_connection, station)
  }

  /**
   * The update runs in a transaction on a writable connection. The count of updated rows is not
   * returned, so a missing station is not reported to the caller.
   */
  public override suspend fun updateStation(station: TvStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTvStationEntity.handle(_connection, station)
  }

  /**
   * The row is deleted by the station's id alone.
   */
  public override suspend fun deleteStation(station: TvStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTvStationEntity.handle(_connection, station)
  }

  public override suspend fun getMaxOrderIndex(): Int? {
    // MAX over an empty table still returns one row, and that row holds NULL.
    val _sql: String = "SELECT MAX(orderIndex) FROM tv_stations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          // That NULL becomes null here. With orderIndex values 0, 2 and 5 the result is 5, and
          // with no stations it is null.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0).toInt()
          }
        } else {
          // This is a fallback for the case where no row comes back at all.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    // This removes every station. An open getAllStationsFlow then emits an empty list.
    val _sql: String = "DELETE FROM tv_stations"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because the id, orderIndex and text fields all map to plain SQLite types,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
