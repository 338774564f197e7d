package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.ColorProfileDao
import ch.renridex.drivehub.data.local.entity.ColorProfileEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.ColorProfileExport
import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ColorProfileRepository(
    private val dao: ColorProfileDao,
) {
    /**
     * getExportData reads this same getAll query.
     */
    val customProfiles: Flow<List<ColorProfile>> =
        dao.getAll().map { entities -> entities.map { it.toDomain() } }

    val serverProfiles: Flow<List<ColorProfile>> =
        dao.getServerProfiles().map { entities -> entities.map { it.toDomain() } }

    val localProfiles: Flow<List<ColorProfile>> =
        dao.getLocalProfiles().map { entities -> entities.map { it.toDomain() } }

    suspend fun getProfile(id: String): ColorProfile? {
        // Built-in profiles are checked first, so a stored row with the same id is never returned
        // here.
        ColorProfile.builtIn.find { it.id == id }?.let { return it }
        return dao.getById(id)?.toDomain()
    }

    suspend fun getProfileBySyncId(syncId: String): ColorProfile? {
        return dao.getBySyncId(syncId)?.toDomain()
    }

    suspend fun saveProfile(
        profile: ColorProfile,
        syncId: String? = null,
        revision: Long = 0,
        source: String = "LOCAL",
    ) {
        dao.insert(ColorProfileEntity.fromDomain(profile, syncId, revision, source))
    }

    suspend fun saveAllProfiles(profiles: List<ColorProfile>, source: String = "SERVER") {
        // The DAO tells server rows from local ones by syncId, so server rows carry their id as syncId.
        dao.insertAll(profiles.map { ColorProfileEntity.fromDomain(it, syncId = if (source == "SERVER") it.id else null, source = source) })
    }

    suspend fun deleteProfile(id: String) {
        // An unknown id is silently ignored.
        val entity = dao.getById(id) ?: return
        dao.delete(entity)
    }

    suspend fun deleteAllServerProfiles() {
        dao.deleteAllServerProfiles()
    }

    suspend fun getExportData(): String {
        // first() takes one snapshot of the query and stops collecting.
        val profiles = dao.getAll().first().map { it.toDomain() }
        val export = ColorProfileExport(profiles = profiles)
        return LauncherJson.json.encodeToString(ColorProfileExport.serializer(), export)
    }

    suspend fun importProfiles(json: String) {
        // Decoding runs before clearAll, so malformed JSON throws and leaves the stored profiles
        // untouched.
        val export = LauncherJson.json.decodeFromString(ColorProfileExport.serializer(), json)
        // Imported data replaces all stored profiles.
        dao.clearAll()
        for (profile in export.profiles) {
            // Only the profile is passed, so syncId, revision and source take fromDomain's
            // defaults.
            dao.insert(ColorProfileEntity.fromDomain(profile))
        }
    }
}
