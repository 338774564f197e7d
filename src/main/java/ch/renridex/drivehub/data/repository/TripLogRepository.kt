/*
 * Connects trip-log storage to the domain layer. Trip summaries are read and written through one
 * DAO, and their per-sample entries through another. Private mappers convert each row to or from
 * its domain type field by field. Summary reads are flows that convert every emitted list, while
 * entry reads return a one-time list. Deleting a trip or clearing storage calls both DAOs, so
 * summaries and entries are removed together.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.TripLogDao
import ch.renridex.drivehub.data.local.dao.TripLogEntryDao
import ch.renridex.drivehub.data.local.entity.TripLogEntity
import ch.renridex.drivehub.data.local.entity.TripLogEntryEntity
import ch.renridex.drivehub.domain.TripLog
import ch.renridex.drivehub.domain.TripLogEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TripLogRepository(private val tripLogDao: TripLogDao, private val tripLogEntryDao: TripLogEntryDao) {
    /**
     * The conversion runs on each list the DAO flow emits, so collectors receive domain objects on
     * every update.
     */
    val allTripLogs: Flow<List<TripLog>> = tripLogDao.getAll().map { list -> list.map { it.toDomain() } }

    /**
     * Returns null when the DAO finds no row for the id.
     */
    suspend fun getTripLog(id: String): TripLog? = tripLogDao.getById(id)?.toDomain()

    fun getTripLogsByDateRange(from: Long, to: Long): Flow<List<TripLog>> =
        tripLogDao.getByDateRange(from, to).map { list -> list.map { it.toDomain() } }

    suspend fun saveTripLog(tripLog: TripLog) {
        tripLogDao.insert(tripLog.toEntity())
    }

    suspend fun saveAllTripLogs(tripLogs: List<TripLog>) {
        tripLogDao.insertAll(tripLogs.map { it.toEntity() })
    }

    suspend fun deleteTripLog(id: String) {
        // Entries are keyed by trip id, so they are deleted along with the summary to avoid
        // leaving samples for a trip that no longer exists.
        tripLogDao.deleteById(id)
        tripLogEntryDao.deleteByTripId(id)
    }

    suspend fun deleteAllServerTripLogs() {
        // Only the trip-log DAO is called here, so this method does not remove any entries.
        tripLogDao.deleteAllServerProfiles()
    }

    suspend fun clearAll() {
        tripLogDao.clearAll()
        tripLogEntryDao.clearAll()
    }

    suspend fun getEntries(tripId: String): List<TripLogEntry> =
        tripLogEntryDao.getByTripIdSync(tripId).map { it.toDomain() }

    suspend fun saveEntries(entries: List<TripLogEntry>) {
        tripLogEntryDao.insertAll(entries.map { it.toEntity() })
    }

    /**
     * These mappers copy fields by matching names, so a field added to an entity or domain type
     * must also be added to the mappers in both directions.
     */
    private fun TripLogEntity.toDomain() = TripLog(id = id, startTime = startTime, endTime = endTime, startOdometerKm = startOdometerKm, endOdometerKm = endOdometerKm, startFuelL = startFuelL, endFuelL = endFuelL, avgSpeedKmh = avgSpeedKmh, maxSpeedKmh = maxSpeedKmh, distanceKm = distanceKm, fuelUsedL = fuelUsedL, drivingMode = drivingMode, note = note, syncId = syncId, revision = revision, source = source)

    private fun TripLog.toEntity() = TripLogEntity(id = id, startTime = startTime, endTime = endTime, startOdometerKm = startOdometerKm, endOdometerKm = endOdometerKm, startFuelL = startFuelL, endFuelL = endFuelL, avgSpeedKmh = avgSpeedKmh, maxSpeedKmh = maxSpeedKmh, distanceKm = distanceKm, fuelUsedL = fuelUsedL, drivingMode = drivingMode, note = note, syncId = syncId, revision = revision, source = source)

    private fun TripLogEntryEntity.toDomain() = TripLogEntry(id = id, tripId = tripId, timestamp = timestamp, speed = speed, rpm = rpm, fuelLevel = fuelLevel, gear = gear, throttle = throttle, load = load, boost = boost, oilTemp = oilTemp, coolantTemp = coolantTemp, voltage = voltage)

    private fun TripLogEntry.toEntity() = TripLogEntryEntity(id = id, tripId = tripId, timestamp = timestamp, speed = speed, rpm = rpm, fuelLevel = fuelLevel, gear = gear, throttle = throttle, load = load, boost = boost, oilTemp = oilTemp, coolantTemp = coolantTemp, voltage = voltage)

}
