/*
 * Implements TripLogEntryDao on Room's SQLite driver. An insert adapter built once in init holds
 * the INSERT OR REPLACE statement and binds each entity's thirteen fields by position, and the two
 * reads run the same SELECT and map each row back to a TripLogEntryEntity. Writes go through
 * performSuspending on a writable connection inside a transaction. getByTripId wraps its query in
 * createFlow so the result is computed again when trip_log_entries changes, while getByTripIdSync
 * runs it once on a read-only connection. Each prepared statement is closed after use, through
 * finally or use.
 */
package ch.renridex.drivehub.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import ch.renridex.drivehub.data.local.entity.TripLogEntryEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * These suppressions cover the underscore names that shadow the constructor parameter and the lint
 * rules on long lines and trailing commas.
 */
@Suppress(
    "NAME_SHADOWING", "UNCHECKED_CAST", "ktlint:standard:max-line-length",
    "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site",
)
/**
 * The RoomDatabase passed in is the only dependency, and every method reaches SQLite through it.
 */
public class TripLogEntryDao_Impl(
    __db: RoomDatabase,
) : TripLogEntryDao {
    private val __db: RoomDatabase

    /**
     * Built once and shared by insert and insertAll, so the SQL text and the binding order live in
     * one place.
     */
    private val __insertAdapterOfTripLogEntryEntity: EntityInsertAdapter<TripLogEntryEntity>

    init {
        this.__db = __db
        // Anonymous subclass in which createQuery supplies the SQL and bind fills its placeholders
        // for one entity.
        this.__insertAdapterOfTripLogEntryEntity = object : EntityInsertAdapter<TripLogEntryEntity>() {
            // The column list and its thirteen placeholders must stay in the same order as the
            // bind indexes below: id is 1, tripId 2, timestamp 3, and so on to voltage at 13. A
            // column appended at the end would take index 14.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `trip_log_entries` (`id`,`tripId`,`timestamp`,`speed`,`rpm`,`fuelLevel`,`gear`,`throttle`,`load`,`boost`,`oilTemp`,`coolantTemp`,`voltage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // SQLite parameter indexes start at 1, not 0. Nullable fields bind SQL NULL rather
            // than a number, so a missing reading stays distinct from zero.
            protected override fun bind(statement: SQLiteStatement, entity: TripLogEntryEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.tripId)
                statement.bindLong(3, entity.timestamp)
                // Floats are widened to Double because the statement binds doubles. The widening
                // is exact, so 0.1f is stored as 0.10000000149011612 and reads back as exactly
                // 0.1f.
                statement.bindDouble(4, entity.speed.toDouble())
                statement.bindDouble(5, entity.rpm.toDouble())
                // Each optional field is copied to a local before the null check, so the smart
                // cast applies to one stable value instead of a property read twice.
                val _tmpFuelLevel: Float? = entity.fuelLevel
                if (_tmpFuelLevel == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindDouble(6, _tmpFuelLevel.toDouble())
                }
                val _tmpGear: Int? = entity.gear
                if (_tmpGear == null) {
                    statement.bindNull(7)
                } else {
                    // Gear is widened from Int to Long for binding, and the read path narrows it
                    // back with toInt.
                    statement.bindLong(7, _tmpGear.toLong())
                }
                val _tmpThrottle: Float? = entity.throttle
                if (_tmpThrottle == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindDouble(8, _tmpThrottle.toDouble())
                }
                val _tmpLoad: Float? = entity.load
                if (_tmpLoad == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindDouble(9, _tmpLoad.toDouble())
                }
                val _tmpBoost: Float? = entity.boost
                if (_tmpBoost == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindDouble(10, _tmpBoost.toDouble())
                }
                val _tmpOilTemp: Float? = entity.oilTemp
                if (_tmpOilTemp == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindDouble(11, _tmpOilTemp.toDouble())
                }
                val _tmpCoolantTemp: Float? = entity.coolantTemp
                if (_tmpCoolantTemp == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindDouble(12, _tmpCoolantTemp.toDouble())
                }
                val _tmpVoltage: Float? = entity.voltage
                if (_tmpVoltage == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindDouble(13, _tmpVoltage.toDouble())
                }
            }
        }
    }

    /**
     * The flags ask for a writable connection (isReadOnly false) inside a transaction
     * (inTransaction true). OR REPLACE in the SQL makes an entry that conflicts on a unique key
     * overwrite the stored row.
     */
    public override suspend fun insert(entity: TripLogEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfTripLogEntryEntity.insert(_connection, entity)
    }

    /**
     * The whole list is inserted in one transaction, so a failure on any row rolls back the rows
     * before it as well; an empty list inserts nothing.
     */
    public override suspend fun insertAll(entities: List<TripLogEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfTripLogEntryEntity.insert(_connection, entities)
    }

    /**
     * Returns a cold Flow. The query runs when the Flow is collected and again each time Room
     * marks trip_log_entries as changed, so the list follows later inserts and deletes.
     */
    public override fun getByTripId(tripId: String): Flow<List<TripLogEntryEntity>> {
        val _sql: String = "SELECT * FROM trip_log_entries WHERE tripId = ? ORDER BY timestamp ASC"
        // false is the inTransaction flag, and the array names the tables whose changes run the
        // query again.
        return createFlow(__db, false, arrayOf("trip_log_entries")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // tripId is the only parameter and is bound at index 1, for the single ? in the
                // WHERE clause.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, tripId)
                // Column indexes are looked up by name once, before the row loop.
                // getColumnIndexOrThrow throws if a column is absent, so a schema without that
                // column fails here rather than reading the wrong field.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
                val _columnIndexOfRpm: Int = getColumnIndexOrThrow(_stmt, "rpm")
                val _columnIndexOfFuelLevel: Int = getColumnIndexOrThrow(_stmt, "fuelLevel")
                val _columnIndexOfGear: Int = getColumnIndexOrThrow(_stmt, "gear")
                val _columnIndexOfThrottle: Int = getColumnIndexOrThrow(_stmt, "throttle")
                val _columnIndexOfLoad: Int = getColumnIndexOrThrow(_stmt, "load")
                val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
                val _columnIndexOfOilTemp: Int = getColumnIndexOrThrow(_stmt, "oilTemp")
                val _columnIndexOfCoolantTemp: Int = getColumnIndexOrThrow(_stmt, "coolantTemp")
                val _columnIndexOfVoltage: Int = getColumnIndexOrThrow(_stmt, "voltage")
                val _result: MutableList<TripLogEntryEntity> = mutableListOf<TripLogEntryEntity>()
                // step moves to the next row and returns false after the last one, so an unknown
                // tripId yields an empty list, not null.
                while (_stmt.step()) {
                    val _item: TripLogEntryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTripId: String
                    _tmpTripId = _stmt.getText(_columnIndexOfTripId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSpeed: Float
                    _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
                    val _tmpRpm: Float
                    _tmpRpm = _stmt.getDouble(_columnIndexOfRpm).toFloat()
                    // isNull is checked first because reading a NULL column as a double gives 0.0,
                    // which would turn a missing fuel level into a plausible-looking zero.
                    val _tmpFuelLevel: Float?
                    if (_stmt.isNull(_columnIndexOfFuelLevel)) {
                        _tmpFuelLevel = null
                    } else {
                        _tmpFuelLevel = _stmt.getDouble(_columnIndexOfFuelLevel).toFloat()
                    }
                    val _tmpGear: Int?
                    if (_stmt.isNull(_columnIndexOfGear)) {
                        _tmpGear = null
                    } else {
                        // Values reach this column from an Int through bindLong in the adapter, so
                        // toInt returns them unchanged.
                        _tmpGear = _stmt.getLong(_columnIndexOfGear).toInt()
                    }
                    val _tmpThrottle: Float?
                    if (_stmt.isNull(_columnIndexOfThrottle)) {
                        _tmpThrottle = null
                    } else {
                        _tmpThrottle = _stmt.getDouble(_columnIndexOfThrottle).toFloat()
                    }
                    val _tmpLoad: Float?
                    if (_stmt.isNull(_columnIndexOfLoad)) {
                        _tmpLoad = null
                    } else {
                        _tmpLoad = _stmt.getDouble(_columnIndexOfLoad).toFloat()
                    }
                    val _tmpBoost: Float?
                    if (_stmt.isNull(_columnIndexOfBoost)) {
                        _tmpBoost = null
                    } else {
                        _tmpBoost = _stmt.getDouble(_columnIndexOfBoost).toFloat()
                    }
                    val _tmpOilTemp: Float?
                    if (_stmt.isNull(_columnIndexOfOilTemp)) {
                        _tmpOilTemp = null
                    } else {
                        _tmpOilTemp = _stmt.getDouble(_columnIndexOfOilTemp).toFloat()
                    }
                    val _tmpCoolantTemp: Float?
                    if (_stmt.isNull(_columnIndexOfCoolantTemp)) {
                        _tmpCoolantTemp = null
                    } else {
                        _tmpCoolantTemp = _stmt.getDouble(_columnIndexOfCoolantTemp).toFloat()
                    }
                    val _tmpVoltage: Float?
                    if (_stmt.isNull(_columnIndexOfVoltage)) {
                        _tmpVoltage = null
                    } else {
                        _tmpVoltage = _stmt.getDouble(_columnIndexOfVoltage).toFloat()
                    }
                    // Named arguments keep each local matched to its constructor parameter,
                    // whatever the parameter order.
                    _item =
                        TripLogEntryEntity(
                            id = _tmpId,
                            tripId = _tmpTripId,
                            timestamp = _tmpTimestamp,
                            speed = _tmpSpeed,
                            rpm = _tmpRpm,
                            fuelLevel = _tmpFuelLevel,
                            gear = _tmpGear,
                            throttle = _tmpThrottle,
                            load = _tmpLoad,
                            boost = _tmpBoost,
                            oilTemp = _tmpOilTemp,
                            coolantTemp = _tmpCoolantTemp,
                            voltage = _tmpVoltage,
                        )
                    _result.add(_item)
                }
                // The labelled return makes the list the lambda's result, which createFlow emits.
                // It sits inside the try, so the finally block still closes the statement.
                return@createFlow _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // a row read throws.
                _stmt.close()
            }
        }
    }

    /**
     * Single-shot counterpart of getByTripId with the same SQL and row mapping, so any change to
     * the SELECT or the mapping must be made in both methods to keep them consistent.
     */
    public override suspend fun getByTripIdSync(tripId: String): List<TripLogEntryEntity> {
        val _sql: String = "SELECT * FROM trip_log_entries WHERE tripId = ? ORDER BY timestamp ASC"
        // The arguments true and false ask for a read-only connection without a transaction, which
        // is enough for a single SELECT.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, tripId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
                val _columnIndexOfRpm: Int = getColumnIndexOrThrow(_stmt, "rpm")
                val _columnIndexOfFuelLevel: Int = getColumnIndexOrThrow(_stmt, "fuelLevel")
                val _columnIndexOfGear: Int = getColumnIndexOrThrow(_stmt, "gear")
                val _columnIndexOfThrottle: Int = getColumnIndexOrThrow(_stmt, "throttle")
                val _columnIndexOfLoad: Int = getColumnIndexOrThrow(_stmt, "load")
                val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
                val _columnIndexOfOilTemp: Int = getColumnIndexOrThrow(_stmt, "oilTemp")
                val _columnIndexOfCoolantTemp: Int = getColumnIndexOrThrow(_stmt, "coolantTemp")
                val _columnIndexOfVoltage: Int = getColumnIndexOrThrow(_stmt, "voltage")
                val _result: MutableList<TripLogEntryEntity> = mutableListOf<TripLogEntryEntity>()
                // Rows arrive in ascending timestamp order; entries with equal timestamps have no
                // defined order between them.
                while (_stmt.step()) {
                    val _item: TripLogEntryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTripId: String
                    _tmpTripId = _stmt.getText(_columnIndexOfTripId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSpeed: Float
                    _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
                    val _tmpRpm: Float
                    _tmpRpm = _stmt.getDouble(_columnIndexOfRpm).toFloat()
                    val _tmpFuelLevel: Float?
                    if (_stmt.isNull(_columnIndexOfFuelLevel)) {
                        _tmpFuelLevel = null
                    } else {
                        _tmpFuelLevel = _stmt.getDouble(_columnIndexOfFuelLevel).toFloat()
                    }
                    val _tmpGear: Int?
                    if (_stmt.isNull(_columnIndexOfGear)) {
                        _tmpGear = null
                    } else {
                        _tmpGear = _stmt.getLong(_columnIndexOfGear).toInt()
                    }
                    val _tmpThrottle: Float?
                    if (_stmt.isNull(_columnIndexOfThrottle)) {
                        _tmpThrottle = null
                    } else {
                        _tmpThrottle = _stmt.getDouble(_columnIndexOfThrottle).toFloat()
                    }
                    val _tmpLoad: Float?
                    if (_stmt.isNull(_columnIndexOfLoad)) {
                        _tmpLoad = null
                    } else {
                        _tmpLoad = _stmt.getDouble(_columnIndexOfLoad).toFloat()
                    }
                    val _tmpBoost: Float?
                    if (_stmt.isNull(_columnIndexOfBoost)) {
                        _tmpBoost = null
                    } else {
                        _tmpBoost = _stmt.getDouble(_columnIndexOfBoost).toFloat()
                    }
                    val _tmpOilTemp: Float?
                    if (_stmt.isNull(_columnIndexOfOilTemp)) {
                        _tmpOilTemp = null
                    } else {
                        _tmpOilTemp = _stmt.getDouble(_columnIndexOfOilTemp).toFloat()
                    }
                    val _tmpCoolantTemp: Float?
                    if (_stmt.isNull(_columnIndexOfCoolantTemp)) {
                        _tmpCoolantTemp = null
                    } else {
                        _tmpCoolantTemp = _stmt.getDouble(_columnIndexOfCoolantTemp).toFloat()
                    }
                    val _tmpVoltage: Float?
                    if (_stmt.isNull(_columnIndexOfVoltage)) {
                        _tmpVoltage = null
                    } else {
                        _tmpVoltage = _stmt.getDouble(_columnIndexOfVoltage).toFloat()
                    }
                    _item =
                        TripLogEntryEntity(
                            id = _tmpId,
                            tripId = _tmpTripId,
                            timestamp = _tmpTimestamp,
                            speed = _tmpSpeed,
                            rpm = _tmpRpm,
                            fuelLevel = _tmpFuelLevel,
                            gear = _tmpGear,
                            throttle = _tmpThrottle,
                            load = _tmpLoad,
                            boost = _tmpBoost,
                            oilTemp = _tmpOilTemp,
                            coolantTemp = _tmpCoolantTemp,
                            voltage = _tmpVoltage,
                        )
                    _result.add(_item)
                }
                // The list returned from the performSuspending block becomes this method's result.
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every entry of one trip inside a transaction; a tripId with no entries deletes zero
     * rows and does not throw.
     */
    public override suspend fun deleteByTripId(tripId: String): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM trip_log_entries WHERE tripId = ?"
        // use closes the statement after step, even if step throws.
        _connection.prepare(_sql).use { _stmt ->
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, tripId)
            // A DELETE produces no result rows, so a single step runs it to completion.
            _stmt.step()
        }
    }

    /**
     * Empties the whole table inside a transaction. Because the table changes, each open
     * getByTripId Flow runs its query again and emits an empty list.
     */
    public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM trip_log_entries"
        _connection.prepare(_sql).use { _stmt ->
            _stmt.step()
        }
    }

    public companion object {
        /**
         * Empty because every column maps directly to String, Long, Double or NULL, so no type
         * converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
