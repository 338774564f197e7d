/*
 * Implements FanartDao on a RoomDatabase using SQLite statements bound by hand. Inserts go through
 * one shared insert adapter. Each query prepares its statement, binds arguments from position 1,
 * and closes the statement in a finally block even when it throws. The flags passed to
 * performSuspending mark the read as read-only and run both writes in a transaction.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.FanartCacheEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class FanartDao_Impl(
  __db: RoomDatabase,
) : FanartDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * INSERT OR REPLACE matches the interface's REPLACE strategy, and the three placeholders are
   * bound in column order: artistName, fanartUrl, lastUpdated.
   */
  private val insertAdapterOfFanartCacheEntity: EntityInsertAdapter<FanartCacheEntity> = object :
      EntityInsertAdapter<FanartCacheEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `fanart_cache` (`artistName`,`fanartUrl`,`lastUpdated`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FanartCacheEntity) {
      statement.bindText(1, entity.artistName)
      val _tmpFanartUrl: String? = entity.fanartUrl
      // bindText takes a non-null String, so a null URL is stored as SQL NULL through bindNull.
      if (_tmpFanartUrl == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpFanartUrl)
      }
      statement.bindLong(3, entity.lastUpdated)
    }
  }

  public override suspend fun insertFanart(entity: FanartCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfFanartCacheEntity.insert(_connection, entity)
  }

  public override suspend fun getFanart(artistName: String): FanartCacheEntity? {
    val _sql: String = "SELECT * FROM fanart_cache WHERE artistName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, artistName)
        // Column positions are found by name instead of being assumed from SELECT *, and the
        // lookup throws if a column is missing.
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artistName")
        val _columnIndexOfFanartUrl: Int = getColumnIndexOrThrow(_stmt, "fanartUrl")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: FanartCacheEntity?
        if (_stmt.step()) {
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpFanartUrl: String?
          if (_stmt.isNull(_columnIndexOfFanartUrl)) {
            _tmpFanartUrl = null
          } else {
            _tmpFanartUrl = _stmt.getText(_columnIndexOfFanartUrl)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = FanartCacheEntity(
            artistName = _tmpArtistName,
            fanartUrl = _tmpFanartUrl,
            lastUpdated = _tmpLastUpdated,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldCache(timestamp: Long): Int {
    val _sql: String = "DELETE FROM fanart_cache WHERE lastUpdated < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        // One step runs the DELETE, and the changed-row count is then read on the same connection.
        // For example, if three rows are older than timestamp, the call returns 3.
        _stmt.step()
        return@performSuspending getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is bound as text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
