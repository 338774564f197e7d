/*
 * Exposes vehicle profiles stored through the DAO as flows of domain objects, converting rows with
 * entityToDomain on reads and domainToEntity on writes. Reads layer stored rows over
 * VehicleProfile.builtIn, so an id lookup falls back to a built-in profile. Writes tag each row
 * with a source string, which also decides its sync id.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.VehicleProfileDao
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VehicleProfileRepository(
    private val dao: VehicleProfileDao,
) {
    // Built-in profiles, with stored profiles replacing those of the same id and the rest appended
    val allProfiles: Flow<List<VehicleProfile>> = dao.getAll().map { entities ->
        val builtIn = VehicleProfile.builtIn
        val fromDb = entities.map { entityToDomain(it) }
        val result = builtIn.toMutableList()
        for (entity in fromDb) {
            // Linear scan per stored row, so with built-ins [A, B] and stored [B', C] the result
            // is [A, B', C]; a repeated stored id keeps the last one.
            val existingIndex = result.indexOfFirst { it.id == entity.id }
            if (existingIndex != -1) result[existingIndex] = entity else result.add(entity)
        }
        result
    }

    val localProfiles: Flow<List<VehicleProfile>> =
        dao.getLocalProfiles().map { list -> list.map { entityToDomain(it) } }

    val serverProfiles: Flow<List<VehicleProfile>> =
        dao.getServerProfiles().map { list -> list.map { entityToDomain(it) } }

    val distinctMakes: Flow<List<String>> = dao.getDistinctMakes()

    suspend fun getProfile(id: String): VehicleProfile? =
        dao.getById(id)?.let { entityToDomain(it) } ?: VehicleProfile.builtIn.find { it.id == id }

    suspend fun getProfileBySyncId(syncId: String): VehicleProfile? =
        dao.getBySyncId(syncId)?.let { entityToDomain(it) }

    suspend fun saveProfile(
        profile: VehicleProfile,
        syncId: String? = null,
        revision: Long = 0,
        source: String = "LOCAL",
    ) {
        dao.insert(domainToEntity(profile, syncId, revision, source))
    }

    suspend fun saveAllProfiles(profiles: List<VehicleProfile>, source: String = "SERVER") {
        // Only SERVER rows reuse the profile id as their sync id; any other source stores a null
        // sync id.
        dao.insertAll(profiles.map { domainToEntity(it, syncId = if (source == "SERVER") it.id else null, source = source) })
    }

    suspend fun deleteProfile(id: String) {
        dao.deleteById(id)
    }

    suspend fun deleteAllServerProfiles() {
        dao.deleteAllServerProfiles()
    }

    suspend fun clearAll() {
        dao.clearAll()
    }
}
