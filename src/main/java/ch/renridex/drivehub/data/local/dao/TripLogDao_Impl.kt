/*
 * Stores trip records in the trip_logs table, with sixteen columns per row, and turns rows back
 * into TripLogEntity objects. The constructor builds an insert-or-replace adapter and a
 * delete-by-id adapter, which the suspend write methods reuse on a writable connection inside a
 * transaction. getAll and getByDateRange return Flows that rerun their query whenever Room marks
 * trip_logs as changed, so any insert or delete makes them emit a fresh list. getById instead runs
 * once on a read-only connection. Float fields pass through SQLite as doubles and nullable fields
 * as NULL, and every read path checks isNull before reading so that absent values come back as
 * null.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.TripLogEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TripLogDao over the trip_logs table.
 */
@Suppress("ktlint")
public class TripLogDao_Impl(
  __db: RoomDatabase,
) : TripLogDao {
  /**
   * Every method, flow and adapter in this class runs against this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfTripLogEntity: EntityInsertAdapter<TripLogEntity>

  private val __deleteAdapterOfTripLogEntity: EntityDeleteOrUpdateAdapter<TripLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTripLogEntity = object : EntityInsertAdapter<TripLogEntity>() {
      // The sixteen placeholders follow this column order, and bind() must fill positions 1 to 16
      // in the same order or values land in the wrong columns. OR REPLACE deletes any row that
      // clashes on a unique or primary key and inserts this one, so re-inserting a trip with an
      // existing key overwrites the stored trip.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trip_logs` (`id`,`startTime`,`endTime`,`startOdometerKm`,`endOdometerKm`,`startFuelL`,`endFuelL`,`avgSpeedKmh`,`maxSpeedKmh`,`distanceKm`,`fuelUsedL`,`drivingMode`,`note`,`syncId`,`revision`,`source`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TripLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startTime)
        // Each nullable field is checked first because bindLong, bindDouble and bindText take
        // non-null values. A null field is written as SQL NULL instead.
        val _tmpEndTime: Long? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndTime)
        }
        val _tmpStartOdometerKm: Float? = entity.startOdometerKm
        if (_tmpStartOdometerKm == null) {
          statement.bindNull(4)
        } else {
          // Floats are widened to double before binding. For example, 12.3f becomes
          // 12.300000190734863, and toFloat() on the read side turns that back into 12.3f.
          statement.bindDouble(4, _tmpStartOdometerKm.toDouble())
        }
        val _tmpEndOdometerKm: Float? = entity.endOdometerKm
        if (_tmpEndOdometerKm == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpEndOdometerKm.toDouble())
        }
        val _tmpStartFuelL: Float? = entity.startFuelL
        if (_tmpStartFuelL == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpStartFuelL.toDouble())
        }
        val _tmpEndFuelL: Float? = entity.endFuelL
        if (_tmpEndFuelL == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpEndFuelL.toDouble())
        }
        // These four fields are non-null floats, so they are widened and bound with no null check.
        statement.bindDouble(8, entity.avgSpeedKmh.toDouble())
        statement.bindDouble(9, entity.maxSpeedKmh.toDouble())
        statement.bindDouble(10, entity.distanceKm.toDouble())
        statement.bindDouble(11, entity.fuelUsedL.toDouble())
        statement.bindText(12, entity.drivingMode)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpNote)
        }
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSyncId)
        }
        // revision is bound as a Long and source as non-null text, filling the last two
        // placeholders.
        statement.bindLong(15, entity.revision)
        statement.bindText(16, entity.source)
      }
    }
    this.__deleteAdapterOfTripLogEntity = object : EntityDeleteOrUpdateAdapter<TripLogEntity>() {
      // The delete matches on id alone, so the other fields of the entity passed in are not
      // compared.
      protected override fun createQuery(): String = "DELETE FROM `trip_logs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TripLogEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * A single row is written inside a transaction on a writable connection.
   */
  public override suspend fun insert(entity: TripLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTripLogEntity.insert(_connection, entity)
  }

  /**
   * All rows go in one transaction, so a failure part-way rolls back the rows already inserted. An
   * empty list writes nothing.
   */
  public override suspend fun insertAll(entities: List<TripLogEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTripLogEntity.insert(_connection, entities)
  }

  public override fun getAll(): Flow<List<TripLogEntity>> {
    // Trips are ordered by startTime, newest first. Rows with an equal startTime come in no set
    // order.
    val _sql: String = "SELECT * FROM trip_logs ORDER BY startTime DESC"
    // The query runs without a transaction. Naming trip_logs makes any change to that table rerun
    // the query and emit the whole list again.
    return createFlow(__db, false, arrayOf("trip_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name because the query uses SELECT *. A renamed or
        // missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStartOdometerKm: Int = getColumnIndexOrThrow(_stmt, "startOdometerKm")
        val _columnIndexOfEndOdometerKm: Int = getColumnIndexOrThrow(_stmt, "endOdometerKm")
        val _columnIndexOfStartFuelL: Int = getColumnIndexOrThrow(_stmt, "startFuelL")
        val _columnIndexOfEndFuelL: Int = getColumnIndexOrThrow(_stmt, "endFuelL")
        val _columnIndexOfAvgSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "avgSpeedKmh")
        val _columnIndexOfMaxSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKmh")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFuelUsedL: Int = getColumnIndexOrThrow(_stmt, "fuelUsedL")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<TripLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          // isNull is tested first because getLong on a NULL column reads 0, and that would look
          // the same as a real timestamp of 0.
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStartOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfStartOdometerKm)) {
            _tmpStartOdometerKm = null
          } else {
            // The value is read as a double and narrowed back to Float, which reverses the
            // widening done when the row was bound.
            _tmpStartOdometerKm = _stmt.getDouble(_columnIndexOfStartOdometerKm).toFloat()
          }
          val _tmpEndOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfEndOdometerKm)) {
            _tmpEndOdometerKm = null
          } else {
            _tmpEndOdometerKm = _stmt.getDouble(_columnIndexOfEndOdometerKm).toFloat()
          }
          val _tmpStartFuelL: Float?
          if (_stmt.isNull(_columnIndexOfStartFuelL)) {
            _tmpStartFuelL = null
          } else {
            _tmpStartFuelL = _stmt.getDouble(_columnIndexOfStartFuelL).toFloat()
          }
          val _tmpEndFuelL: Float?
          if (_stmt.isNull(_columnIndexOfEndFuelL)) {
            _tmpEndFuelL = null
          } else {
            _tmpEndFuelL = _stmt.getDouble(_columnIndexOfEndFuelL).toFloat()
          }
          // Non-null columns are read directly, with no NULL check.
          val _tmpAvgSpeedKmh: Float
          _tmpAvgSpeedKmh = _stmt.getDouble(_columnIndexOfAvgSpeedKmh).toFloat()
          val _tmpMaxSpeedKmh: Float
          _tmpMaxSpeedKmh = _stmt.getDouble(_columnIndexOfMaxSpeedKmh).toFloat()
          val _tmpDistanceKm: Float
          _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm).toFloat()
          val _tmpFuelUsedL: Float
          _tmpFuelUsedL = _stmt.getDouble(_columnIndexOfFuelUsedL).toFloat()
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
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
          // The constructor arguments are named, so their order here does not have to match the
          // column order.
          _item = TripLogEntity(
            id = _tmpId,
            startTime = _tmpStartTime,
            endTime = _tmpEndTime,
            startOdometerKm = _tmpStartOdometerKm,
            endOdometerKm = _tmpEndOdometerKm,
            startFuelL = _tmpStartFuelL,
            endFuelL = _tmpEndFuelL,
            avgSpeedKmh = _tmpAvgSpeedKmh,
            maxSpeedKmh = _tmpMaxSpeedKmh,
            distanceKm = _tmpDistanceKm,
            fuelUsedL = _tmpFuelUsedL,
            drivingMode = _tmpDrivingMode,
            note = _tmpNote,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
          _result.add(_item)
        }
        // An empty table gives an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getByDateRange(from: Long, to: Long): Flow<List<TripLogEntity>> {
    // BETWEEN includes both ends: with from = 100 and to = 200, trips starting at 100 or at 200
    // are both kept. Only startTime is tested, so a trip that starts before from is left out even
    // if it ends inside the range. A from greater than to returns an empty list.
    val _sql: String = "SELECT * FROM trip_logs WHERE startTime BETWEEN ? AND ? ORDER BY startTime DESC"
    return createFlow(__db, false, arrayOf("trip_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each rerun prepares and binds a fresh statement from the same from and to values, so the
      // range stays fixed for the life of this Flow.
      try {
        // Placeholders are filled in order: position 1 gets from and position 2 gets to.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex++
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStartOdometerKm: Int = getColumnIndexOrThrow(_stmt, "startOdometerKm")
        val _columnIndexOfEndOdometerKm: Int = getColumnIndexOrThrow(_stmt, "endOdometerKm")
        val _columnIndexOfStartFuelL: Int = getColumnIndexOrThrow(_stmt, "startFuelL")
        val _columnIndexOfEndFuelL: Int = getColumnIndexOrThrow(_stmt, "endFuelL")
        val _columnIndexOfAvgSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "avgSpeedKmh")
        val _columnIndexOfMaxSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKmh")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFuelUsedL: Int = getColumnIndexOrThrow(_stmt, "fuelUsedL")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<TripLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStartOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfStartOdometerKm)) {
            _tmpStartOdometerKm = null
          } else {
            _tmpStartOdometerKm = _stmt.getDouble(_columnIndexOfStartOdometerKm).toFloat()
          }
          val _tmpEndOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfEndOdometerKm)) {
            _tmpEndOdometerKm = null
          } else {
            _tmpEndOdometerKm = _stmt.getDouble(_columnIndexOfEndOdometerKm).toFloat()
          }
          val _tmpStartFuelL: Float?
          if (_stmt.isNull(_columnIndexOfStartFuelL)) {
            _tmpStartFuelL = null
          } else {
            _tmpStartFuelL = _stmt.getDouble(_columnIndexOfStartFuelL).toFloat()
          }
          val _tmpEndFuelL: Float?
          if (_stmt.isNull(_columnIndexOfEndFuelL)) {
            _tmpEndFuelL = null
          } else {
            _tmpEndFuelL = _stmt.getDouble(_columnIndexOfEndFuelL).toFloat()
          }
          val _tmpAvgSpeedKmh: Float
          _tmpAvgSpeedKmh = _stmt.getDouble(_columnIndexOfAvgSpeedKmh).toFloat()
          val _tmpMaxSpeedKmh: Float
          _tmpMaxSpeedKmh = _stmt.getDouble(_columnIndexOfMaxSpeedKmh).toFloat()
          val _tmpDistanceKm: Float
          _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm).toFloat()
          val _tmpFuelUsedL: Float
          _tmpFuelUsedL = _stmt.getDouble(_columnIndexOfFuelUsedL).toFloat()
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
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
          _item = TripLogEntity(
            id = _tmpId,
            startTime = _tmpStartTime,
            endTime = _tmpEndTime,
            startOdometerKm = _tmpStartOdometerKm,
            endOdometerKm = _tmpEndOdometerKm,
            startFuelL = _tmpStartFuelL,
            endFuelL = _tmpEndFuelL,
            avgSpeedKmh = _tmpAvgSpeedKmh,
            maxSpeedKmh = _tmpMaxSpeedKmh,
            distanceKm = _tmpDistanceKm,
            fuelUsedL = _tmpFuelUsedL,
            drivingMode = _tmpDrivingMode,
            note = _tmpNote,
            syncId = _tmpSyncId,
            revision = _tmpRevision,
            source = _tmpSource,
          )
          _result.add(_item)
        }
        // When no trip falls in the range, the result is an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The row is deleted by the entity's id alone. The count returned by handle is not passed back.
   */
  public override suspend fun delete(entity: TripLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTripLogEntity.handle(_connection, entity)
  }

  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM trip_logs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // An id with no matching row deletes nothing and throws nothing.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): TripLogEntity? {
    val _sql: String = "SELECT * FROM trip_logs WHERE id = ?"
    // The query runs once, read-only and without a transaction. Unlike getAll, it does not follow
    // later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStartOdometerKm: Int = getColumnIndexOrThrow(_stmt, "startOdometerKm")
        val _columnIndexOfEndOdometerKm: Int = getColumnIndexOrThrow(_stmt, "endOdometerKm")
        val _columnIndexOfStartFuelL: Int = getColumnIndexOrThrow(_stmt, "startFuelL")
        val _columnIndexOfEndFuelL: Int = getColumnIndexOrThrow(_stmt, "endFuelL")
        val _columnIndexOfAvgSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "avgSpeedKmh")
        val _columnIndexOfMaxSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKmh")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFuelUsedL: Int = getColumnIndexOrThrow(_stmt, "fuelUsedL")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: TripLogEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStartOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfStartOdometerKm)) {
            _tmpStartOdometerKm = null
          } else {
            _tmpStartOdometerKm = _stmt.getDouble(_columnIndexOfStartOdometerKm).toFloat()
          }
          val _tmpEndOdometerKm: Float?
          if (_stmt.isNull(_columnIndexOfEndOdometerKm)) {
            _tmpEndOdometerKm = null
          } else {
            _tmpEndOdometerKm = _stmt.getDouble(_columnIndexOfEndOdometerKm).toFloat()
          }
          val _tmpStartFuelL: Float?
          if (_stmt.isNull(_columnIndexOfStartFuelL)) {
            _tmpStartFuelL = null
          } else {
            _tmpStartFuelL = _stmt.getDouble(_columnIndexOfStartFuelL).toFloat()
          }
          val _tmpEndFuelL: Float?
          if (_stmt.isNull(_columnIndexOfEndFuelL)) {
            _tmpEndFuelL = null
          } else {
            _tmpEndFuelL = _stmt.getDouble(_columnIndexOfEndFuelL).toFloat()
          }
          val _tmpAvgSpeedKmh: Float
          _tmpAvgSpeedKmh = _stmt.getDouble(_columnIndexOfAvgSpeedKmh).toFloat()
          val _tmpMaxSpeedKmh: Float
          _tmpMaxSpeedKmh = _stmt.getDouble(_columnIndexOfMaxSpeedKmh).toFloat()
          val _tmpDistanceKm: Float
          _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm).toFloat()
          val _tmpFuelUsedL: Float
          _tmpFuelUsedL = _stmt.getDouble(_columnIndexOfFuelUsedL).toFloat()
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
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
          _result = TripLogEntity(
            id = _tmpId,
            startTime = _tmpStartTime,
            endTime = _tmpEndTime,
            startOdometerKm = _tmpStartOdometerKm,
            endOdometerKm = _tmpEndOdometerKm,
            startFuelL = _tmpStartFuelL,
            endFuelL = _tmpEndFuelL,
            avgSpeedKmh = _tmpAvgSpeedKmh,
            maxSpeedKmh = _tmpMaxSpeedKmh,
            distanceKm = _tmpDistanceKm,
            fuelUsedL = _tmpFuelUsedL,
            drivingMode = _tmpDrivingMode,
            note = _tmpNote,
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

  public override suspend fun deleteAllServerProfiles(): Unit {
    // Only rows that have a syncId are deleted, and rows whose syncId is NULL stay in the table.
    val _sql: String = "DELETE FROM trip_logs WHERE syncId IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    // This empties the table. Open getAll and getByDateRange flows then emit empty lists.
    val _sql: String = "DELETE FROM trip_logs"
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
     * The list is empty because every field maps to a plain SQLite type, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
