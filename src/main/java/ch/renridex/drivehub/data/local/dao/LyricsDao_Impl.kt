/*
 * Implements LyricsDao by binding and stepping SQLite statements on connections taken from the
 * given RoomDatabase. Inserts go through one reusable adapter whose INSERT OR REPLACE statement
 * maps each entity field to a numbered placeholder. Reads prepare a statement, resolve column
 * indexes by name and build a LyricsCacheEntity from the first row. Both query methods close their
 * statement in a finally block.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.LyricsCacheEntity
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
)
public class LyricsDao_Impl(
  __db: RoomDatabase,
) : LyricsDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it holds both the SQL text and the order in
   * which fields are bound.
   */
  private val __insertAdapterOfLyricsCacheEntity: EntityInsertAdapter<LyricsCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLyricsCacheEntity = object : EntityInsertAdapter<LyricsCacheEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `lyrics_cache` (`mediaKey`,`artist`,`title`,`album`,`syncedLyrics`,`plainLyrics`,`timestamp`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery: mediaKey, artist and
      // title are bound as non-null text, the three nullable text fields get bindNull when null,
      // and timestamp is bound as a long.
      protected override fun bind(statement: SQLiteStatement, entity: LyricsCacheEntity) {
        statement.bindText(1, entity.mediaKey)
        statement.bindText(2, entity.artist)
        statement.bindText(3, entity.title)
        val _tmpAlbum: String? = entity.album
        if (_tmpAlbum == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAlbum)
        }
        val _tmpSyncedLyrics: String? = entity.syncedLyrics
        if (_tmpSyncedLyrics == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSyncedLyrics)
        }
        val _tmpPlainLyrics: String? = entity.plainLyrics
        if (_tmpPlainLyrics == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPlainLyrics)
        }
        statement.bindLong(7, entity.timestamp)
      }
    }
  }

  /**
   * The flags ask for a writable connection and a transaction around the insert.
   */
  public override suspend fun insertLyrics(lyrics: LyricsCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLyricsCacheEntity.insert(_connection, lyrics)
  }

  public override suspend fun getLyrics(mediaKey: String): LyricsCacheEntity? {
    val _sql: String = "SELECT * FROM lyrics_cache WHERE mediaKey = ?"
    // Runs on a read-only connection and outside a transaction, since the query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaKey)
        // Resolving indexes by name keeps the mapping right whatever column order SELECT *
        // returns, and a missing column throws.
        val _columnIndexOfMediaKey: Int = getColumnIndexOrThrow(_stmt, "mediaKey")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfSyncedLyrics: Int = getColumnIndexOrThrow(_stmt, "syncedLyrics")
        val _columnIndexOfPlainLyrics: Int = getColumnIndexOrThrow(_stmt, "plainLyrics")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: LyricsCacheEntity?
        if (_stmt.step()) {
          val _tmpMediaKey: String
          _tmpMediaKey = _stmt.getText(_columnIndexOfMediaKey)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpSyncedLyrics: String?
          if (_stmt.isNull(_columnIndexOfSyncedLyrics)) {
            _tmpSyncedLyrics = null
          } else {
            _tmpSyncedLyrics = _stmt.getText(_columnIndexOfSyncedLyrics)
          }
          val _tmpPlainLyrics: String?
          if (_stmt.isNull(_columnIndexOfPlainLyrics)) {
            _tmpPlainLyrics = null
          } else {
            _tmpPlainLyrics = _stmt.getText(_columnIndexOfPlainLyrics)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional and must stay in the constructor's parameter order.
          _result = LyricsCacheEntity(_tmpMediaKey,_tmpArtist,_tmpTitle,_tmpAlbum,_tmpSyncedLyrics,_tmpPlainLyrics,_tmpTimestamp)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldLyrics(expiryTime: Long): Unit {
    val _sql: String = "DELETE FROM lyrics_cache WHERE timestamp < ?"
    // Example: expiryTime 1000 deletes a row stamped 999 but keeps one stamped 1000, because the
    // comparison is strict.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, expiryTime)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
