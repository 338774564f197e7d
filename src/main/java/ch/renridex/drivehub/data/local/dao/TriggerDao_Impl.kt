/*
 * Maps TriggerEntity rows to and from the triggers table, where each row holds only an id and a
 * triggerJson text column. The constructor builds two reusable adapters, one for insert-or-replace
 * and one for delete-by-id. The suspend write methods run these adapters, or a prepared DELETE,
 * inside a transaction on a writable connection through performSuspending. Each read prepares a
 * SELECT, finds its column positions by name, builds one entity per row and closes the statement
 * in a finally block. getAllTriggers returns a Flow that reruns its query when Room reports the
 * triggers table as changed, while getAllTriggersSync and countTriggers run once on a read-only
 * connection.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.TriggerEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TriggerDao over the triggers table.
 */
@Suppress("ktlint")
public class TriggerDao_Impl(
  __db: RoomDatabase,
) : TriggerDao {
  /**
   * Every query, flow and adapter in this class runs against this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfTriggerEntity: EntityInsertAdapter<TriggerEntity>

  private val __deleteAdapterOfTriggerEntity: EntityDeleteOrUpdateAdapter<TriggerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTriggerEntity = object : EntityInsertAdapter<TriggerEntity>() {
      // OR REPLACE deletes any row that clashes on a unique or primary key and inserts this one,
      // instead of failing the insert. bind() must fill the placeholders in the same order as this
      // column list: id first, then triggerJson.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `triggers` (`id`,`triggerJson`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TriggerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.triggerJson)
      }
    }
    // Only the id is bound, so the other fields of the entity passed in play no part in which row
    // is deleted.
    this.__deleteAdapterOfTriggerEntity = object : EntityDeleteOrUpdateAdapter<TriggerEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `triggers` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TriggerEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override fun getAllTriggers(): Flow<List<TriggerEntity>> {
    // There is no ORDER BY, so rows come in whatever order SQLite returns them.
    val _sql: String = "SELECT * FROM triggers"
    // The false means the query runs without a transaction. The array names the table whose
    // changes make the query run again and emit a new list.
    return createFlow(__db, false, arrayOf("triggers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name because the query uses SELECT *. A missing column
        // throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerJson: Int = getColumnIndexOrThrow(_stmt, "triggerJson")
        val _result: MutableList<TriggerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerJson: String
          _tmpTriggerJson = _stmt.getText(_columnIndexOfTriggerJson)
          _item = TriggerEntity(
            id = _tmpId,
            triggerJson = _tmpTriggerJson,
          )
          _result.add(_item)
        }
        // An empty table yields an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTriggersSync(): List<TriggerEntity> {
    val _sql: String = "SELECT * FROM triggers"
    // The two flags select a read-only connection and no transaction. The list is built once and
    // does not follow later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerJson: Int = getColumnIndexOrThrow(_stmt, "triggerJson")
        val _result: MutableList<TriggerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerJson: String
          _tmpTriggerJson = _stmt.getText(_columnIndexOfTriggerJson)
          _item = TriggerEntity(
            id = _tmpId,
            triggerJson = _tmpTriggerJson,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countTriggers(): Int {
    val _sql: String = "SELECT COUNT(*) FROM triggers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch is only a fallback for the case where no
        // row comes back.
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

  public override suspend fun deleteTriggerById(triggerId: String): Unit {
    val _sql: String = "DELETE FROM triggers WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text to the single placeholder. An id with no matching row deletes
        // nothing and raises no error.
        _stmt.bindText(_argIndex, triggerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The write runs in a transaction on a writable connection. A row that clashes on its key is
   * replaced, as set up in the insert adapter.
   */
  public override suspend fun insertTrigger(trigger: TriggerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTriggerEntity.insert(_connection, trigger)
  }

  /**
   * The row is deleted by the entity's id alone. The count of removed rows is not passed back to
   * the caller.
   */
  public override suspend fun deleteTrigger(trigger: TriggerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTriggerEntity.handle(_connection, trigger)
  }

  public override suspend fun deleteAllTriggers(): Unit {
    // This removes every row. An active getAllTriggers flow then emits an empty list.
    val _sql: String = "DELETE FROM triggers"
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
     * The list is empty because both columns map straight to text, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
