/*
 * Stores and reads GroupTemplateEntity rows in the group_templates table through Room, keeping
 * each template's body as one JSON text column. Two adapters built once in init handle writes: an
 * insert-or-replace for single and batch inserts, and an update matched on id. Deletes use plain
 * statements. Reads come as a one-shot suspend list or a Flow over the same name-sorted query,
 * plus lookups by id, name or syncId that return null when nothing matches. Every statement is
 * closed in a finally block after use.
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
import ch.renridex.drivehub.data.local.entity.GroupTemplateEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements GroupTemplateDao over the group_templates table.
 */
@Suppress("ktlint")
public class GroupTemplateDao_Impl(
  __db: RoomDatabase,
) : GroupTemplateDao {
  /**
   * The database every call runs on; each call gets its connection from it.
   */
  private val __db: RoomDatabase

  /**
   * Shared by insertTemplate and insertTemplates, which hand it one entity or a list.
   */
  private val __insertAdapterOfGroupTemplateEntity: EntityInsertAdapter<GroupTemplateEntity>

  /**
   * Used only by updateTemplate, whose statement targets the row with the entity's id.
   */
  private val __updateAdapterOfGroupTemplateEntity: EntityDeleteOrUpdateAdapter<GroupTemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupTemplateEntity = object : EntityInsertAdapter<GroupTemplateEntity>() {
      // OR REPLACE lets an insert overwrite a row that clashes on a uniqueness rule instead of
      // failing, so insertTemplate also works as an upsert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_templates` (`id`,`name`,`description`,`templateJson`,`syncId`,`revision`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupTemplateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // description and syncId are the two nullable fields and need explicit NULL binds; the
        // other four fields bind directly.
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        statement.bindText(4, entity.templateJson)
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSyncId)
        }
        // revision is an Int widened to Long for binding. The reads narrow it back with toInt, so
        // any value written from an Int returns unchanged.
        statement.bindLong(6, entity.revision.toLong())
      }
    }
    this.__updateAdapterOfGroupTemplateEntity = object : EntityDeleteOrUpdateAdapter<GroupTemplateEntity>() {
      // The row is matched by its primary key, bound last; a key with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `group_templates` SET `id` = ?,`name` = ?,`description` = ?,`templateJson` = ?,`syncId` = ?,`revision` = ? WHERE `id` = ?"

      // Binds the six SET values in column order, then the id again as parameter 7 for the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: GroupTemplateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        statement.bindText(4, entity.templateJson)
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSyncId)
        }
        statement.bindLong(6, entity.revision.toLong())
        // Parameter 7 repeats entity.id, the same value as parameter 1. An update can therefore
        // change every column except which row it targets.
        statement.bindText(7, entity.id)
      }
    }
  }

  /**
   * One-shot read of all templates sorted by name, run read-only outside a transaction.
   * observeTemplates runs the same query as a stream.
   */
  public override suspend fun getTemplates(): List<GroupTemplateEntity> {
    val _sql: String = "SELECT * FROM group_templates ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTemplateJson: Int = getColumnIndexOrThrow(_stmt, "templateJson")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<GroupTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTemplateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTemplateJson: String
          _tmpTemplateJson = _stmt.getText(_columnIndexOfTemplateJson)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          // The value is stored as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits. For example, a stored 4294967297 would read back as 1.
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          _item = GroupTemplateEntity(
            id = _tmpId,
            name = _tmpName,
            description = _tmpDescription,
            templateJson = _tmpTemplateJson,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTemplates(): Flow<List<GroupTemplateEntity>> {
    val _sql: String = "SELECT * FROM group_templates ORDER BY name ASC"
    // Listing group_templates makes the Flow emit a fresh name-sorted list after each change to
    // that table, such as insertTemplate or deleteAll.
    return createFlow(__db, false, arrayOf("group_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTemplateJson: Int = getColumnIndexOrThrow(_stmt, "templateJson")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<GroupTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTemplateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTemplateJson: String
          _tmpTemplateJson = _stmt.getText(_columnIndexOfTemplateJson)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          _item = GroupTemplateEntity(
            id = _tmpId,
            name = _tmpName,
            description = _tmpDescription,
            templateJson = _tmpTemplateJson,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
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
   * Looks a template up by id and reads only the first row; no match gives null.
   */
  public override suspend fun getTemplate(id: String): GroupTemplateEntity? {
    val _sql: String = "SELECT * FROM group_templates WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTemplateJson: Int = getColumnIndexOrThrow(_stmt, "templateJson")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: GroupTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTemplateJson: String
          _tmpTemplateJson = _stmt.getText(_columnIndexOfTemplateJson)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          _result = GroupTemplateEntity(
            id = _tmpId,
            name = _tmpName,
            description = _tmpDescription,
            templateJson = _tmpTemplateJson,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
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

  public override suspend fun getTemplateByName(name: String): GroupTemplateEntity? {
    // LIMIT 1 returns at most one template for the given name, and null when no row matches.
    val _sql: String = "SELECT * FROM group_templates WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTemplateJson: Int = getColumnIndexOrThrow(_stmt, "templateJson")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: GroupTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTemplateJson: String
          _tmpTemplateJson = _stmt.getText(_columnIndexOfTemplateJson)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          _result = GroupTemplateEntity(
            id = _tmpId,
            name = _tmpName,
            description = _tmpDescription,
            templateJson = _tmpTemplateJson,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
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

  public override suspend fun getTemplateBySyncId(syncId: String): GroupTemplateEntity? {
    // A single-row lookup keyed on syncId. A template with a NULL syncId can never be found this
    // way, because = never matches NULL.
    val _sql: String = "SELECT * FROM group_templates WHERE syncId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTemplateJson: Int = getColumnIndexOrThrow(_stmt, "templateJson")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: GroupTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTemplateJson: String
          _tmpTemplateJson = _stmt.getText(_columnIndexOfTemplateJson)
          val _tmpSyncId: String?
          if (_stmt.isNull(_columnIndexOfSyncId)) {
            _tmpSyncId = null
          } else {
            _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          _result = GroupTemplateEntity(
            id = _tmpId,
            name = _tmpName,
            description = _tmpDescription,
            templateJson = _tmpTemplateJson,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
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
   * Writes the whole list in one transaction, each row with insert-or-replace behavior; an empty
   * list writes nothing.
   */
  public override suspend fun insertTemplates(templates: List<GroupTemplateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupTemplateEntity.insert(_connection, templates)
  }

  public override suspend fun insertTemplate(template: GroupTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupTemplateEntity.insert(_connection, template)
  }

  /**
   * With UPDATE OR ABORT, a constraint violation stops the statement and throws, rolling back this
   * call's transaction. An id with no stored row is not an error.
   */
  public override suspend fun updateTemplate(template: GroupTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGroupTemplateEntity.handle(_connection, template)
  }

  /**
   * Clears every template, synced or not; observeTemplates then emits an empty list.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM group_templates"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many rows the DELETE removed, so 0 tells the caller that no template had that id.
   */
  public override suspend fun deleteTemplate(id: String): Int {
    val _sql: String = "DELETE FROM group_templates WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // The count is read right after step on the same connection, so it is the one this DELETE
        // produced.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or an integer, so no converters are
     * required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
