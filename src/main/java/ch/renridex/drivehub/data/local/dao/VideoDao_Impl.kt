/*
 * Stores and reads VideoEntity rows in the videos table for the VideoDao interface. The init block
 * builds one insert, one update and one delete adapter, each pairing a fixed SQL statement with a
 * bind step that fills the placeholders from an entity. The suspend write methods hand a
 * connection to these adapters inside performSuspending. The two readers run the same ordered
 * SELECT and map rows the same way: getAllVideos runs it again whenever Room reports a change to
 * the videos table, and getAllVideosSync runs it once. Every query and write goes through the
 * single RoomDatabase passed to the constructor.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.VideoEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements VideoDao over the videos table.
 */
@Suppress("ktlint")
public class VideoDao_Impl(
  __db: RoomDatabase,
) : VideoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVideoEntity: EntityInsertAdapter<VideoEntity>

  private val __updateAdapterOfVideoEntity: EntityDeleteOrUpdateAdapter<VideoEntity>

  private val __deleteAdapterOfVideoEntity: EntityDeleteOrUpdateAdapter<VideoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoEntity = object : EntityInsertAdapter<VideoEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id to a new row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `videos` (`id`,`name`,`videoUrl`,`thumbnailPath`,`orderIndex`) VALUES (nullif(?, 0),?,?,?,?)"

      // Placeholder numbers follow the INSERT column list: 1 id, 2 name, 3 videoUrl, 4
      // thumbnailPath, 5 orderIndex. Reordering either side shifts values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: VideoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.videoUrl)
        val _tmpThumbnailPath: String? = entity.thumbnailPath
        // A null thumbnail path is bound with bindNull, so the column holds SQL NULL, which both
        // readers map back to null.
        if (_tmpThumbnailPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpThumbnailPath)
        }
        // The Int order index is widened to Long for binding, and the readers narrow it back with
        // toInt.
        statement.bindLong(5, entity.orderIndex.toLong())
      }
    }
    this.__updateAdapterOfVideoEntity = object : EntityDeleteOrUpdateAdapter<VideoEntity>() {
      // The row is matched by its primary key, bound last; a key with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `videos` SET `id` = ?,`name` = ?,`videoUrl` = ?,`thumbnailPath` = ?,`orderIndex` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VideoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.videoUrl)
        val _tmpThumbnailPath: String? = entity.thumbnailPath
        if (_tmpThumbnailPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpThumbnailPath)
        }
        statement.bindLong(5, entity.orderIndex.toLong())
        // Index 6 is the WHERE placeholder. It repeats the id bound at index 1, so the update
        // rewrites the row in place and never moves it to another key.
        statement.bindLong(6, entity.id)
      }
    }
    this.__deleteAdapterOfVideoEntity = object : EntityDeleteOrUpdateAdapter<VideoEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `videos` WHERE `id` = ?"

      // Only the id is bound, so the entity's other fields play no part in choosing the row to
      // delete.
      protected override fun bind(statement: SQLiteStatement, entity: VideoEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override fun getAllVideos(): Flow<List<VideoEntity>> {
    val _sql: String = "SELECT * FROM videos ORDER BY orderIndex ASC"
    // The false argument runs the query outside a transaction. The array lists the tables whose
    // changes make the flow run the query again and emit a new list.
    return createFlow(__db, false, arrayOf("videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the mapping does not depend on the column order that
        // SELECT * returns. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<VideoEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: VideoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpThumbnailPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailPath)) {
            _tmpThumbnailPath = null
          } else {
            _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = VideoEntity(
            id = _tmpId,
            name = _tmpName,
            videoUrl = _tmpVideoUrl,
            thumbnailPath = _tmpThumbnailPath,
            orderIndex = _tmpOrderIndex,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllVideosSync(): List<VideoEntity> {
    val _sql: String = "SELECT * FROM videos ORDER BY orderIndex ASC"
    // The arguments mean read-only and no transaction. The call suspends until the query finishes
    // and then returns the whole list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<VideoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpThumbnailPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailPath)) {
            _tmpThumbnailPath = null
          } else {
            _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          }
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = VideoEntity(
            id = _tmpId,
            name = _tmpName,
            videoUrl = _tmpVideoUrl,
            thumbnailPath = _tmpThumbnailPath,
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
   * Runs as a writing transaction. With INSERT OR REPLACE, an entity whose id matches a stored row
   * replaces that row, and the same id comes back. An id of 0 becomes NULL, so the new row gets a
   * fresh id, and that id is returned.
   */
  public override suspend fun insertVideo(video: VideoEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoEntity.insertAndReturnId(_connection, video)
  }

  /**
   * handle's row count is dropped, so a caller cannot tell whether any row changed.
   */
  public override suspend fun updateVideo(video: VideoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfVideoEntity.handle(_connection, video)
  }

  /**
   * Runs in its own writing transaction. Deleting an entity that is no longer stored changes
   * nothing and does not throw.
   */
  public override suspend fun deleteVideo(video: VideoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVideoEntity.handle(_connection, video)
  }

  public override suspend fun deleteAllVideos(): Int {
    val _sql: String = "DELETE FROM videos"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the whole DELETE, which returns no rows to read.
        _stmt.step()
        // The number of rows removed by that DELETE is read back on the same connection, so an
        // empty table gives 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No column needs a type converter, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
