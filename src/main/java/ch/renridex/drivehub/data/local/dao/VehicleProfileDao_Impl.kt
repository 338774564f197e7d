/*
 * Stores and reads vehicle profile rows in the vehicle_profiles table of a Room database, as the
 * implementation of VehicleProfileDao. Writes of whole entities go through two statement adapters
 * built once in init: one for insert-or-replace of a full row, one for delete by id. Reads and
 * bulk deletes prepare SQL directly on a connection that Room hands to each block. Suspend methods
 * run through performSuspending on the shared RoomDatabase, writable and inside a transaction for
 * writes, read-only without a transaction for single-row lookups. The list queries return Flows
 * from createFlow tied to the vehicle_profiles table, so they run again after writes to that
 * table, and every entity read maps columns by name back into VehicleProfileEntity in constructor
 * order.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.VehicleProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The constructor parameter and the private field share the name __db. Inside init, this.__db is
 * the field and a bare __db is the parameter, which is why the assignment below has to be written
 * with this.
 */
@Suppress("ktlint")
public class VehicleProfileDao_Impl(
  __db: RoomDatabase,
) : VehicleProfileDao {
  /**
   * Database that every query and write in this class runs against. It is passed to
   * performSuspending and createFlow so they can obtain connections and track changes to the
   * table.
   */
  private val __db: RoomDatabase

  /**
   * Binds all 28 columns of an entity into the insert-or-replace statement. Both insert and
   * insertAll reuse it, so one bind routine decides how a full row is written.
   */
  private val __insertAdapterOfVehicleProfileEntity: EntityInsertAdapter<VehicleProfileEntity>

  /**
   * Binds only the id. A row is therefore removed by key alone, and the other fields of the entity
   * passed to delete play no part.
   */
  private val __deleteAdapterOfVehicleProfileEntity: EntityDeleteOrUpdateAdapter<VehicleProfileEntity>
  /**
   * Both adapters are built once per DAO instance and hold no per-call state, so every write
   * reuses the same SQL text and binding logic.
   */
  init {
    this.__db = __db
    // OR REPLACE means a new row that clashes with an existing row on its key or on a unique
    // column deletes the old row and inserts the new one. Saving a profile with an id already in
    // the table therefore overwrites every column instead of failing.
    this.__insertAdapterOfVehicleProfileEntity = object : EntityInsertAdapter<VehicleProfileEntity>() {
      // The 28 placeholders follow the column list in order, and bind below must fill positions 1
      // to 28 in exactly that order. Adding a column means changing the list, the placeholder
      // count and the bind indexes together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vehicle_profiles` (`id`,`name`,`syncId`,`revision`,`source`,`make`,`model`,`year`,`generation`,`trim`,`variant`,`fuelType`,`inductionType`,`redlineRpm`,`idleRpm`,`transmissionType`,`gearCount`,`finalDriveRatio`,`drivetrain`,`gearRatiosJson`,`maxRpm`,`maxSpeedKph`,`tireCircumference`,`throttleSportThreshold`,`throttleEconomyThreshold`,`rpmRatioThreshold`,`shiftPointsJson`,`drivingMode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based, as in SQLite. Only syncId and year are nullable and get
      // an explicit bindNull branch; every other field is bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: VehicleProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // Copied to a local so the null check and the bind see the same value, and the smart cast
        // from String? to String applies in the else branch.
        val _tmpSyncId: String? = entity.syncId
        if (_tmpSyncId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSyncId)
        }
        // revision is already a Long, so it is bound without conversion and read back with getLong
        // unchanged, unlike the Int fields.
        statement.bindLong(4, entity.revision)
        // The text bound here is what getServerProfiles, getLocalProfiles and
        // deleteAllServerProfiles compare against 'SERVER' or 'LOCAL'. It alone decides which of
        // those queries sees the row.
        statement.bindText(5, entity.source)
        statement.bindText(6, entity.make)
        statement.bindText(7, entity.model)
        // A null year is stored as SQL NULL rather than as a sentinel number, and every reader
        // below checks isNull so that it comes back as null.
        val _tmpYear: Int? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpYear.toLong())
        }
        statement.bindText(9, entity.generation)
        statement.bindText(10, entity.trim)
        statement.bindText(11, entity.variant)
        statement.bindText(12, entity.fuelType)
        statement.bindText(13, entity.inductionType)
        // Int fields are widened to Long because SQLite integers are bound as 64-bit values. A
        // redlineRpm of 7000 is stored as 7000L and turned back into an Int with toInt() when
        // read.
        statement.bindLong(14, entity.redlineRpm.toLong())
        statement.bindLong(15, entity.idleRpm.toLong())
        statement.bindText(16, entity.transmissionType)
        statement.bindLong(17, entity.gearCount.toLong())
        // Float fields are widened to Double for binding. Widening is exact, so 3.9f is stored as
        // about 3.9000000953674316 and narrows back to exactly 3.9f on read.
        statement.bindDouble(18, entity.finalDriveRatio.toDouble())
        statement.bindText(19, entity.drivetrain)
        // gearRatiosJson and shiftPointsJson are stored as opaque text. This class only binds and
        // reads them as strings and never parses their contents.
        statement.bindText(20, entity.gearRatiosJson)
        statement.bindDouble(21, entity.maxRpm.toDouble())
        statement.bindDouble(22, entity.maxSpeedKph.toDouble())
        statement.bindDouble(23, entity.tireCircumference.toDouble())
        statement.bindDouble(24, entity.throttleSportThreshold.toDouble())
        statement.bindDouble(25, entity.throttleEconomyThreshold.toDouble())
        statement.bindDouble(26, entity.rpmRatioThreshold.toDouble())
        statement.bindText(27, entity.shiftPointsJson)
        statement.bindText(28, entity.drivingMode)
      }
    }
    // Deletes by id alone. If no row has that id, the statement changes nothing and raises no
    // error.
    this.__deleteAdapterOfVehicleProfileEntity = object : EntityDeleteOrUpdateAdapter<VehicleProfileEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `vehicle_profiles` WHERE `id` = ?"

      // The statement has a single placeholder, so the id is the only value bound.
      protected override fun bind(statement: SQLiteStatement, entity: VehicleProfileEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) asks for a writable connection and wraps the block in a
   * transaction. The caller suspends until the write finishes rather than blocking its thread.
   */
  public override suspend fun insert(entity: VehicleProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVehicleProfileEntity.insert(_connection, entity)
  }

  /**
   * All entities are written inside one transaction, so if one of them throws, the whole batch
   * rolls back. Each element follows the replace-on-conflict rule, so a later entry with a
   * duplicate id overwrites an earlier one in the same call. An empty list writes nothing.
   */
  public override suspend fun insertAll(entities: List<VehicleProfileEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVehicleProfileEntity.insert(_connection, entities)
  }

  /**
   * Uses the id-only delete adapter, so the rest of the passed entity may be stale without
   * changing which row is removed.
   */
  public override suspend fun delete(entity: VehicleProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVehicleProfileEntity.handle(_connection, entity)
  }

  /**
   * createFlow with inTransaction false runs the block when the flow is collected and again
   * whenever Room marks vehicle_profiles as changed, emitting a fresh list each time. The table
   * name array is what ties re-emission to writes such as insert, deleteById and clearAll.
   */
  public override fun getAll(): Flow<List<VehicleProfileEntity>> {
    val _sql: String = "SELECT * FROM vehicle_profiles"
    // The query has no ORDER BY, so rows arrive in whatever order SQLite yields, and callers must
    // not rely on a stable order.
    return createFlow(__db, false, arrayOf("vehicle_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when a column lookup or a row
      // conversion throws.
      try {
        // Column positions are looked up by name once before the loop rather than per row. SELECT
        // * still maps correctly if the table's column order differs from the entity's, and a
        // missing column makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfTrim: Int = getColumnIndexOrThrow(_stmt, "trim")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfFuelType: Int = getColumnIndexOrThrow(_stmt, "fuelType")
        val _columnIndexOfInductionType: Int = getColumnIndexOrThrow(_stmt, "inductionType")
        val _columnIndexOfRedlineRpm: Int = getColumnIndexOrThrow(_stmt, "redlineRpm")
        val _columnIndexOfIdleRpm: Int = getColumnIndexOrThrow(_stmt, "idleRpm")
        val _columnIndexOfTransmissionType: Int = getColumnIndexOrThrow(_stmt, "transmissionType")
        val _columnIndexOfGearCount: Int = getColumnIndexOrThrow(_stmt, "gearCount")
        val _columnIndexOfFinalDriveRatio: Int = getColumnIndexOrThrow(_stmt, "finalDriveRatio")
        val _columnIndexOfDrivetrain: Int = getColumnIndexOrThrow(_stmt, "drivetrain")
        val _columnIndexOfGearRatiosJson: Int = getColumnIndexOrThrow(_stmt, "gearRatiosJson")
        val _columnIndexOfMaxRpm: Int = getColumnIndexOrThrow(_stmt, "maxRpm")
        val _columnIndexOfMaxSpeedKph: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKph")
        val _columnIndexOfTireCircumference: Int = getColumnIndexOrThrow(_stmt, "tireCircumference")
        val _columnIndexOfThrottleSportThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleSportThreshold")
        val _columnIndexOfThrottleEconomyThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleEconomyThreshold")
        val _columnIndexOfRpmRatioThreshold: Int = getColumnIndexOrThrow(_stmt, "rpmRatioThreshold")
        val _columnIndexOfShiftPointsJson: Int = getColumnIndexOrThrow(_stmt, "shiftPointsJson")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        // An empty table yields an empty list, never null.
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        // step() advances to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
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
          val _tmpMake: String
          _tmpMake = _stmt.getText(_columnIndexOfMake)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            // toInt() keeps only the low 32 bits of the stored Long. Values written through bind
            // came from an Int, so they round-trip unchanged, for example 2019 stays 2019.
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpTrim: String
          _tmpTrim = _stmt.getText(_columnIndexOfTrim)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpFuelType: String
          _tmpFuelType = _stmt.getText(_columnIndexOfFuelType)
          val _tmpInductionType: String
          _tmpInductionType = _stmt.getText(_columnIndexOfInductionType)
          val _tmpRedlineRpm: Int
          _tmpRedlineRpm = _stmt.getLong(_columnIndexOfRedlineRpm).toInt()
          val _tmpIdleRpm: Int
          _tmpIdleRpm = _stmt.getLong(_columnIndexOfIdleRpm).toInt()
          val _tmpTransmissionType: String
          _tmpTransmissionType = _stmt.getText(_columnIndexOfTransmissionType)
          val _tmpGearCount: Int
          _tmpGearCount = _stmt.getLong(_columnIndexOfGearCount).toInt()
          val _tmpFinalDriveRatio: Float
          // Reals are read as Double and narrowed to Float, the inverse of the widening done in
          // bind.
          _tmpFinalDriveRatio = _stmt.getDouble(_columnIndexOfFinalDriveRatio).toFloat()
          val _tmpDrivetrain: String
          _tmpDrivetrain = _stmt.getText(_columnIndexOfDrivetrain)
          val _tmpGearRatiosJson: String
          _tmpGearRatiosJson = _stmt.getText(_columnIndexOfGearRatiosJson)
          val _tmpMaxRpm: Float
          _tmpMaxRpm = _stmt.getDouble(_columnIndexOfMaxRpm).toFloat()
          val _tmpMaxSpeedKph: Float
          _tmpMaxSpeedKph = _stmt.getDouble(_columnIndexOfMaxSpeedKph).toFloat()
          val _tmpTireCircumference: Float
          _tmpTireCircumference = _stmt.getDouble(_columnIndexOfTireCircumference).toFloat()
          val _tmpThrottleSportThreshold: Float
          _tmpThrottleSportThreshold = _stmt.getDouble(_columnIndexOfThrottleSportThreshold).toFloat()
          val _tmpThrottleEconomyThreshold: Float
          _tmpThrottleEconomyThreshold = _stmt.getDouble(_columnIndexOfThrottleEconomyThreshold).toFloat()
          val _tmpRpmRatioThreshold: Float
          _tmpRpmRatioThreshold = _stmt.getDouble(_columnIndexOfRpmRatioThreshold).toFloat()
          val _tmpShiftPointsJson: String
          _tmpShiftPointsJson = _stmt.getText(_columnIndexOfShiftPointsJson)
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          // Arguments are positional and must match the VehicleProfileEntity constructor's
          // parameter order exactly. That order is the same as the insert column list, so a new
          // column has to be added in the same place in both.
          _item = VehicleProfileEntity(_tmpId,_tmpName,_tmpSyncId,_tmpRevision,_tmpSource,_tmpMake,_tmpModel,_tmpYear,_tmpGeneration,_tmpTrim,_tmpVariant,_tmpFuelType,_tmpInductionType,_tmpRedlineRpm,_tmpIdleRpm,_tmpTransmissionType,_tmpGearCount,_tmpFinalDriveRatio,_tmpDrivetrain,_tmpGearRatiosJson,_tmpMaxRpm,_tmpMaxSpeedKph,_tmpTireCircumference,_tmpThrottleSportThreshold,_tmpThrottleEconomyThreshold,_tmpRpmRatioThreshold,_tmpShiftPointsJson,_tmpDrivingMode)
          _result.add(_item)
        }
        // The list is the block's value, which createFlow emits to collectors.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * performSuspending(__db, true, false) requests a read-only connection with no transaction,
   * since a single SELECT needs no atomic grouping.
   */
  public override suspend fun getById(id: String): VehicleProfileEntity? {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex starts at 1 because SQLite placeholders are 1-based. With a single parameter
        // it is never advanced.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfTrim: Int = getColumnIndexOrThrow(_stmt, "trim")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfFuelType: Int = getColumnIndexOrThrow(_stmt, "fuelType")
        val _columnIndexOfInductionType: Int = getColumnIndexOrThrow(_stmt, "inductionType")
        val _columnIndexOfRedlineRpm: Int = getColumnIndexOrThrow(_stmt, "redlineRpm")
        val _columnIndexOfIdleRpm: Int = getColumnIndexOrThrow(_stmt, "idleRpm")
        val _columnIndexOfTransmissionType: Int = getColumnIndexOrThrow(_stmt, "transmissionType")
        val _columnIndexOfGearCount: Int = getColumnIndexOrThrow(_stmt, "gearCount")
        val _columnIndexOfFinalDriveRatio: Int = getColumnIndexOrThrow(_stmt, "finalDriveRatio")
        val _columnIndexOfDrivetrain: Int = getColumnIndexOrThrow(_stmt, "drivetrain")
        val _columnIndexOfGearRatiosJson: Int = getColumnIndexOrThrow(_stmt, "gearRatiosJson")
        val _columnIndexOfMaxRpm: Int = getColumnIndexOrThrow(_stmt, "maxRpm")
        val _columnIndexOfMaxSpeedKph: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKph")
        val _columnIndexOfTireCircumference: Int = getColumnIndexOrThrow(_stmt, "tireCircumference")
        val _columnIndexOfThrottleSportThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleSportThreshold")
        val _columnIndexOfThrottleEconomyThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleEconomyThreshold")
        val _columnIndexOfRpmRatioThreshold: Int = getColumnIndexOrThrow(_stmt, "rpmRatioThreshold")
        val _columnIndexOfShiftPointsJson: Int = getColumnIndexOrThrow(_stmt, "shiftPointsJson")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        val _result: VehicleProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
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
          val _tmpMake: String
          _tmpMake = _stmt.getText(_columnIndexOfMake)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpTrim: String
          _tmpTrim = _stmt.getText(_columnIndexOfTrim)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpFuelType: String
          _tmpFuelType = _stmt.getText(_columnIndexOfFuelType)
          val _tmpInductionType: String
          _tmpInductionType = _stmt.getText(_columnIndexOfInductionType)
          val _tmpRedlineRpm: Int
          _tmpRedlineRpm = _stmt.getLong(_columnIndexOfRedlineRpm).toInt()
          val _tmpIdleRpm: Int
          _tmpIdleRpm = _stmt.getLong(_columnIndexOfIdleRpm).toInt()
          val _tmpTransmissionType: String
          _tmpTransmissionType = _stmt.getText(_columnIndexOfTransmissionType)
          val _tmpGearCount: Int
          _tmpGearCount = _stmt.getLong(_columnIndexOfGearCount).toInt()
          val _tmpFinalDriveRatio: Float
          _tmpFinalDriveRatio = _stmt.getDouble(_columnIndexOfFinalDriveRatio).toFloat()
          val _tmpDrivetrain: String
          _tmpDrivetrain = _stmt.getText(_columnIndexOfDrivetrain)
          val _tmpGearRatiosJson: String
          _tmpGearRatiosJson = _stmt.getText(_columnIndexOfGearRatiosJson)
          val _tmpMaxRpm: Float
          _tmpMaxRpm = _stmt.getDouble(_columnIndexOfMaxRpm).toFloat()
          val _tmpMaxSpeedKph: Float
          _tmpMaxSpeedKph = _stmt.getDouble(_columnIndexOfMaxSpeedKph).toFloat()
          val _tmpTireCircumference: Float
          _tmpTireCircumference = _stmt.getDouble(_columnIndexOfTireCircumference).toFloat()
          val _tmpThrottleSportThreshold: Float
          _tmpThrottleSportThreshold = _stmt.getDouble(_columnIndexOfThrottleSportThreshold).toFloat()
          val _tmpThrottleEconomyThreshold: Float
          _tmpThrottleEconomyThreshold = _stmt.getDouble(_columnIndexOfThrottleEconomyThreshold).toFloat()
          val _tmpRpmRatioThreshold: Float
          _tmpRpmRatioThreshold = _stmt.getDouble(_columnIndexOfRpmRatioThreshold).toFloat()
          val _tmpShiftPointsJson: String
          _tmpShiftPointsJson = _stmt.getText(_columnIndexOfShiftPointsJson)
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          _result = VehicleProfileEntity(_tmpId,_tmpName,_tmpSyncId,_tmpRevision,_tmpSource,_tmpMake,_tmpModel,_tmpYear,_tmpGeneration,_tmpTrim,_tmpVariant,_tmpFuelType,_tmpInductionType,_tmpRedlineRpm,_tmpIdleRpm,_tmpTransmissionType,_tmpGearCount,_tmpFinalDriveRatio,_tmpDrivetrain,_tmpGearRatiosJson,_tmpMaxRpm,_tmpMaxSpeedKph,_tmpTireCircumference,_tmpThrottleSportThreshold,_tmpThrottleEconomyThreshold,_tmpRpmRatioThreshold,_tmpShiftPointsJson,_tmpDrivingMode)
        } else {
          _result = null
        }
        // This value is returned from the block, then from performSuspending, and so from getById
        // itself.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The lookup is on syncId rather than the row id, so more than one row may share a value. Only
   * the first row SQLite returns is mapped, and without ORDER BY which one that is is not fixed.
   */
  public override suspend fun getBySyncId(syncId: String): VehicleProfileEntity? {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE syncId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // syncId is non-null here, and SQL equality is never true against NULL, so rows whose
        // syncId is NULL can never be found by this lookup.
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfTrim: Int = getColumnIndexOrThrow(_stmt, "trim")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfFuelType: Int = getColumnIndexOrThrow(_stmt, "fuelType")
        val _columnIndexOfInductionType: Int = getColumnIndexOrThrow(_stmt, "inductionType")
        val _columnIndexOfRedlineRpm: Int = getColumnIndexOrThrow(_stmt, "redlineRpm")
        val _columnIndexOfIdleRpm: Int = getColumnIndexOrThrow(_stmt, "idleRpm")
        val _columnIndexOfTransmissionType: Int = getColumnIndexOrThrow(_stmt, "transmissionType")
        val _columnIndexOfGearCount: Int = getColumnIndexOrThrow(_stmt, "gearCount")
        val _columnIndexOfFinalDriveRatio: Int = getColumnIndexOrThrow(_stmt, "finalDriveRatio")
        val _columnIndexOfDrivetrain: Int = getColumnIndexOrThrow(_stmt, "drivetrain")
        val _columnIndexOfGearRatiosJson: Int = getColumnIndexOrThrow(_stmt, "gearRatiosJson")
        val _columnIndexOfMaxRpm: Int = getColumnIndexOrThrow(_stmt, "maxRpm")
        val _columnIndexOfMaxSpeedKph: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKph")
        val _columnIndexOfTireCircumference: Int = getColumnIndexOrThrow(_stmt, "tireCircumference")
        val _columnIndexOfThrottleSportThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleSportThreshold")
        val _columnIndexOfThrottleEconomyThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleEconomyThreshold")
        val _columnIndexOfRpmRatioThreshold: Int = getColumnIndexOrThrow(_stmt, "rpmRatioThreshold")
        val _columnIndexOfShiftPointsJson: Int = getColumnIndexOrThrow(_stmt, "shiftPointsJson")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        // The same single-row rule as in getById: step() is called once, and any further matching
        // rows are left unread when the statement is closed.
        val _result: VehicleProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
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
          val _tmpMake: String
          _tmpMake = _stmt.getText(_columnIndexOfMake)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpTrim: String
          _tmpTrim = _stmt.getText(_columnIndexOfTrim)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpFuelType: String
          _tmpFuelType = _stmt.getText(_columnIndexOfFuelType)
          val _tmpInductionType: String
          _tmpInductionType = _stmt.getText(_columnIndexOfInductionType)
          val _tmpRedlineRpm: Int
          _tmpRedlineRpm = _stmt.getLong(_columnIndexOfRedlineRpm).toInt()
          val _tmpIdleRpm: Int
          _tmpIdleRpm = _stmt.getLong(_columnIndexOfIdleRpm).toInt()
          val _tmpTransmissionType: String
          _tmpTransmissionType = _stmt.getText(_columnIndexOfTransmissionType)
          val _tmpGearCount: Int
          _tmpGearCount = _stmt.getLong(_columnIndexOfGearCount).toInt()
          val _tmpFinalDriveRatio: Float
          _tmpFinalDriveRatio = _stmt.getDouble(_columnIndexOfFinalDriveRatio).toFloat()
          val _tmpDrivetrain: String
          _tmpDrivetrain = _stmt.getText(_columnIndexOfDrivetrain)
          val _tmpGearRatiosJson: String
          _tmpGearRatiosJson = _stmt.getText(_columnIndexOfGearRatiosJson)
          val _tmpMaxRpm: Float
          _tmpMaxRpm = _stmt.getDouble(_columnIndexOfMaxRpm).toFloat()
          val _tmpMaxSpeedKph: Float
          _tmpMaxSpeedKph = _stmt.getDouble(_columnIndexOfMaxSpeedKph).toFloat()
          val _tmpTireCircumference: Float
          _tmpTireCircumference = _stmt.getDouble(_columnIndexOfTireCircumference).toFloat()
          val _tmpThrottleSportThreshold: Float
          _tmpThrottleSportThreshold = _stmt.getDouble(_columnIndexOfThrottleSportThreshold).toFloat()
          val _tmpThrottleEconomyThreshold: Float
          _tmpThrottleEconomyThreshold = _stmt.getDouble(_columnIndexOfThrottleEconomyThreshold).toFloat()
          val _tmpRpmRatioThreshold: Float
          _tmpRpmRatioThreshold = _stmt.getDouble(_columnIndexOfRpmRatioThreshold).toFloat()
          val _tmpShiftPointsJson: String
          _tmpShiftPointsJson = _stmt.getText(_columnIndexOfShiftPointsJson)
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          _result = VehicleProfileEntity(_tmpId,_tmpName,_tmpSyncId,_tmpRevision,_tmpSource,_tmpMake,_tmpModel,_tmpYear,_tmpGeneration,_tmpTrim,_tmpVariant,_tmpFuelType,_tmpInductionType,_tmpRedlineRpm,_tmpIdleRpm,_tmpTransmissionType,_tmpGearCount,_tmpFinalDriveRatio,_tmpDrivetrain,_tmpGearRatiosJson,_tmpMaxRpm,_tmpMaxSpeedKph,_tmpTireCircumference,_tmpThrottleSportThreshold,_tmpThrottleEconomyThreshold,_tmpRpmRatioThreshold,_tmpShiftPointsJson,_tmpDrivingMode)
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
   * Filters on the literal 'SERVER' in source, so rows written with another spelling such as
   * 'server' are left out unless the column declares a case-insensitive collation. Invalidation is
   * per table, so a write to a LOCAL row also makes this flow run its query again.
   */
  public override fun getServerProfiles(): Flow<List<VehicleProfileEntity>> {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE source = 'SERVER'"
    return createFlow(__db, false, arrayOf("vehicle_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfTrim: Int = getColumnIndexOrThrow(_stmt, "trim")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfFuelType: Int = getColumnIndexOrThrow(_stmt, "fuelType")
        val _columnIndexOfInductionType: Int = getColumnIndexOrThrow(_stmt, "inductionType")
        val _columnIndexOfRedlineRpm: Int = getColumnIndexOrThrow(_stmt, "redlineRpm")
        val _columnIndexOfIdleRpm: Int = getColumnIndexOrThrow(_stmt, "idleRpm")
        val _columnIndexOfTransmissionType: Int = getColumnIndexOrThrow(_stmt, "transmissionType")
        val _columnIndexOfGearCount: Int = getColumnIndexOrThrow(_stmt, "gearCount")
        val _columnIndexOfFinalDriveRatio: Int = getColumnIndexOrThrow(_stmt, "finalDriveRatio")
        val _columnIndexOfDrivetrain: Int = getColumnIndexOrThrow(_stmt, "drivetrain")
        val _columnIndexOfGearRatiosJson: Int = getColumnIndexOrThrow(_stmt, "gearRatiosJson")
        val _columnIndexOfMaxRpm: Int = getColumnIndexOrThrow(_stmt, "maxRpm")
        val _columnIndexOfMaxSpeedKph: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKph")
        val _columnIndexOfTireCircumference: Int = getColumnIndexOrThrow(_stmt, "tireCircumference")
        val _columnIndexOfThrottleSportThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleSportThreshold")
        val _columnIndexOfThrottleEconomyThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleEconomyThreshold")
        val _columnIndexOfRpmRatioThreshold: Int = getColumnIndexOrThrow(_stmt, "rpmRatioThreshold")
        val _columnIndexOfShiftPointsJson: Int = getColumnIndexOrThrow(_stmt, "shiftPointsJson")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        // Row mapping is the same as in getAll; only the WHERE clause differs.
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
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
          val _tmpMake: String
          _tmpMake = _stmt.getText(_columnIndexOfMake)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpTrim: String
          _tmpTrim = _stmt.getText(_columnIndexOfTrim)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpFuelType: String
          _tmpFuelType = _stmt.getText(_columnIndexOfFuelType)
          val _tmpInductionType: String
          _tmpInductionType = _stmt.getText(_columnIndexOfInductionType)
          val _tmpRedlineRpm: Int
          _tmpRedlineRpm = _stmt.getLong(_columnIndexOfRedlineRpm).toInt()
          val _tmpIdleRpm: Int
          _tmpIdleRpm = _stmt.getLong(_columnIndexOfIdleRpm).toInt()
          val _tmpTransmissionType: String
          _tmpTransmissionType = _stmt.getText(_columnIndexOfTransmissionType)
          val _tmpGearCount: Int
          _tmpGearCount = _stmt.getLong(_columnIndexOfGearCount).toInt()
          val _tmpFinalDriveRatio: Float
          _tmpFinalDriveRatio = _stmt.getDouble(_columnIndexOfFinalDriveRatio).toFloat()
          val _tmpDrivetrain: String
          _tmpDrivetrain = _stmt.getText(_columnIndexOfDrivetrain)
          val _tmpGearRatiosJson: String
          _tmpGearRatiosJson = _stmt.getText(_columnIndexOfGearRatiosJson)
          val _tmpMaxRpm: Float
          _tmpMaxRpm = _stmt.getDouble(_columnIndexOfMaxRpm).toFloat()
          val _tmpMaxSpeedKph: Float
          _tmpMaxSpeedKph = _stmt.getDouble(_columnIndexOfMaxSpeedKph).toFloat()
          val _tmpTireCircumference: Float
          _tmpTireCircumference = _stmt.getDouble(_columnIndexOfTireCircumference).toFloat()
          val _tmpThrottleSportThreshold: Float
          _tmpThrottleSportThreshold = _stmt.getDouble(_columnIndexOfThrottleSportThreshold).toFloat()
          val _tmpThrottleEconomyThreshold: Float
          _tmpThrottleEconomyThreshold = _stmt.getDouble(_columnIndexOfThrottleEconomyThreshold).toFloat()
          val _tmpRpmRatioThreshold: Float
          _tmpRpmRatioThreshold = _stmt.getDouble(_columnIndexOfRpmRatioThreshold).toFloat()
          val _tmpShiftPointsJson: String
          _tmpShiftPointsJson = _stmt.getText(_columnIndexOfShiftPointsJson)
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          _item = VehicleProfileEntity(_tmpId,_tmpName,_tmpSyncId,_tmpRevision,_tmpSource,_tmpMake,_tmpModel,_tmpYear,_tmpGeneration,_tmpTrim,_tmpVariant,_tmpFuelType,_tmpInductionType,_tmpRedlineRpm,_tmpIdleRpm,_tmpTransmissionType,_tmpGearCount,_tmpFinalDriveRatio,_tmpDrivetrain,_tmpGearRatiosJson,_tmpMaxRpm,_tmpMaxSpeedKph,_tmpTireCircumference,_tmpThrottleSportThreshold,_tmpThrottleEconomyThreshold,_tmpRpmRatioThreshold,_tmpShiftPointsJson,_tmpDrivingMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counterpart of getServerProfiles for source 'LOCAL'. A row whose source is neither value
   * appears in neither flow and is only visible through getAll, getById or getBySyncId.
   */
  public override fun getLocalProfiles(): Flow<List<VehicleProfileEntity>> {
    val _sql: String = "SELECT * FROM vehicle_profiles WHERE source = 'LOCAL'"
    return createFlow(__db, false, arrayOf("vehicle_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfTrim: Int = getColumnIndexOrThrow(_stmt, "trim")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfFuelType: Int = getColumnIndexOrThrow(_stmt, "fuelType")
        val _columnIndexOfInductionType: Int = getColumnIndexOrThrow(_stmt, "inductionType")
        val _columnIndexOfRedlineRpm: Int = getColumnIndexOrThrow(_stmt, "redlineRpm")
        val _columnIndexOfIdleRpm: Int = getColumnIndexOrThrow(_stmt, "idleRpm")
        val _columnIndexOfTransmissionType: Int = getColumnIndexOrThrow(_stmt, "transmissionType")
        val _columnIndexOfGearCount: Int = getColumnIndexOrThrow(_stmt, "gearCount")
        val _columnIndexOfFinalDriveRatio: Int = getColumnIndexOrThrow(_stmt, "finalDriveRatio")
        val _columnIndexOfDrivetrain: Int = getColumnIndexOrThrow(_stmt, "drivetrain")
        val _columnIndexOfGearRatiosJson: Int = getColumnIndexOrThrow(_stmt, "gearRatiosJson")
        val _columnIndexOfMaxRpm: Int = getColumnIndexOrThrow(_stmt, "maxRpm")
        val _columnIndexOfMaxSpeedKph: Int = getColumnIndexOrThrow(_stmt, "maxSpeedKph")
        val _columnIndexOfTireCircumference: Int = getColumnIndexOrThrow(_stmt, "tireCircumference")
        val _columnIndexOfThrottleSportThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleSportThreshold")
        val _columnIndexOfThrottleEconomyThreshold: Int = getColumnIndexOrThrow(_stmt, "throttleEconomyThreshold")
        val _columnIndexOfRpmRatioThreshold: Int = getColumnIndexOrThrow(_stmt, "rpmRatioThreshold")
        val _columnIndexOfShiftPointsJson: Int = getColumnIndexOrThrow(_stmt, "shiftPointsJson")
        val _columnIndexOfDrivingMode: Int = getColumnIndexOrThrow(_stmt, "drivingMode")
        val _result: MutableList<VehicleProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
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
          val _tmpMake: String
          _tmpMake = _stmt.getText(_columnIndexOfMake)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpTrim: String
          _tmpTrim = _stmt.getText(_columnIndexOfTrim)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpFuelType: String
          _tmpFuelType = _stmt.getText(_columnIndexOfFuelType)
          val _tmpInductionType: String
          _tmpInductionType = _stmt.getText(_columnIndexOfInductionType)
          val _tmpRedlineRpm: Int
          _tmpRedlineRpm = _stmt.getLong(_columnIndexOfRedlineRpm).toInt()
          val _tmpIdleRpm: Int
          _tmpIdleRpm = _stmt.getLong(_columnIndexOfIdleRpm).toInt()
          val _tmpTransmissionType: String
          _tmpTransmissionType = _stmt.getText(_columnIndexOfTransmissionType)
          val _tmpGearCount: Int
          _tmpGearCount = _stmt.getLong(_columnIndexOfGearCount).toInt()
          val _tmpFinalDriveRatio: Float
          _tmpFinalDriveRatio = _stmt.getDouble(_columnIndexOfFinalDriveRatio).toFloat()
          val _tmpDrivetrain: String
          _tmpDrivetrain = _stmt.getText(_columnIndexOfDrivetrain)
          val _tmpGearRatiosJson: String
          _tmpGearRatiosJson = _stmt.getText(_columnIndexOfGearRatiosJson)
          val _tmpMaxRpm: Float
          _tmpMaxRpm = _stmt.getDouble(_columnIndexOfMaxRpm).toFloat()
          val _tmpMaxSpeedKph: Float
          _tmpMaxSpeedKph = _stmt.getDouble(_columnIndexOfMaxSpeedKph).toFloat()
          val _tmpTireCircumference: Float
          _tmpTireCircumference = _stmt.getDouble(_columnIndexOfTireCircumference).toFloat()
          val _tmpThrottleSportThreshold: Float
          _tmpThrottleSportThreshold = _stmt.getDouble(_columnIndexOfThrottleSportThreshold).toFloat()
          val _tmpThrottleEconomyThreshold: Float
          _tmpThrottleEconomyThreshold = _stmt.getDouble(_columnIndexOfThrottleEconomyThreshold).toFloat()
          val _tmpRpmRatioThreshold: Float
          _tmpRpmRatioThreshold = _stmt.getDouble(_columnIndexOfRpmRatioThreshold).toFloat()
          val _tmpShiftPointsJson: String
          _tmpShiftPointsJson = _stmt.getText(_columnIndexOfShiftPointsJson)
          val _tmpDrivingMode: String
          _tmpDrivingMode = _stmt.getText(_columnIndexOfDrivingMode)
          _item = VehicleProfileEntity(_tmpId,_tmpName,_tmpSyncId,_tmpRevision,_tmpSource,_tmpMake,_tmpModel,_tmpYear,_tmpGeneration,_tmpTrim,_tmpVariant,_tmpFuelType,_tmpInductionType,_tmpRedlineRpm,_tmpIdleRpm,_tmpTransmissionType,_tmpGearCount,_tmpFinalDriveRatio,_tmpDrivetrain,_tmpGearRatiosJson,_tmpMaxRpm,_tmpMaxSpeedKph,_tmpTireCircumference,_tmpThrottleSportThreshold,_tmpThrottleEconomyThreshold,_tmpRpmRatioThreshold,_tmpShiftPointsJson,_tmpDrivingMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT collapses repeated makes into one entry, and ORDER BY make ASC sorts them by the
   * column's collation. The make != '' filter also drops rows whose make is NULL, since a
   * comparison with NULL is never true.
   */
  public override fun getDistinctMakes(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT make FROM vehicle_profiles WHERE make != '' ORDER BY make ASC"
    return createFlow(__db, false, arrayOf("vehicle_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A table with no rows, or only rows filtered out above, yields an empty list.
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is read directly instead of being looked
          // up by name. Column indexes here are 0-based, while bind indexes are 1-based.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a writable transaction like the other writes, and use closes the prepared statement
   * even if step throws. Deleting an unknown id leaves the table unchanged and returns normally.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vehicle_profiles WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() executes the DELETE. Its Boolean result is ignored because a DELETE produces no
      // rows to read.
      _stmt.step()
    }
  }

  /**
   * Removes exactly the rows that getServerProfiles emits and leaves LOCAL rows in place. Every
   * flow observing vehicle_profiles then runs its query again, including getDistinctMakes, whose
   * list can shrink.
   */
  public override suspend fun deleteAllServerProfiles(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vehicle_profiles WHERE source = 'SERVER'"
    // use closes the statement after step, whether the delete succeeds or throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every row with no WHERE clause, in one statement inside the transaction. Afterwards
   * all list flows emit empty lists and both single-row lookups return null.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vehicle_profiles"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * requiredConverters is an empty list because every column here is bound and read with the
   * built-in text, integer and real calls, so no converter class is involved.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
