/*
 * Keeps radio station lists in RadioDao, keyed by a list id where "MY" holds user stations and
 * other ids are country codes from the bundled radio_stations.json asset. The asset is re-read and
 * re-parsed on every call that needs it, with no caching. ensureDefaultStations and
 * resetToDefaults swap a list's rows for the parsed defaults, while addStation, import and export
 * work on the stored rows directly. prefetchIcons walks every stored station and hands remote icon
 * URLs to RadioIconResolver.
 */
package ch.renridex.drivehub.data.repository

import android.content.Context
import android.content.res.AssetManager
import ch.renridex.drivehub.data.local.dao.RadioDao
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.RadioStationExport
import java.io.BufferedReader
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RadioRepository(
    private val dao: RadioDao,
    private val assetManager: AssetManager,
    private val settingsRepository: SettingsRepository,
    private val context: Context
) {
    /**
     * Covers the stations of every list, not one list.
     */
    val allStations: Flow<List<RadioStationEntity>> = dao.getAllStationsFlow()

    fun stationsByList(listId: String): Flow<List<RadioStationEntity>> =
        dao.getStationsFlow(listId)

    suspend fun getStations(listId: String): List<RadioStationEntity> = dao.getStations(listId)

    suspend fun getAllStations(): List<RadioStationEntity> = dao.getAllStations()

    suspend fun addStation(listId: String, name: String, url: String, iconPath: String? = null) {
        // Appends at the end of the list: an empty list gives null, so the order is -1 + 1 = 0,
        // and a max of 4 gives 5.
        val nextOrder = (dao.getMaxOrderIndex(listId) ?: -1) + 1
        dao.insertStation(
            RadioStationEntity(
                name = name, streamUrl = url, iconPath = iconPath,
                orderIndex = nextOrder, listId = listId
            )
        )
    }

    suspend fun updateStation(station: RadioStationEntity) {
        dao.updateStation(station)
    }

    suspend fun deleteStation(station: RadioStationEntity) {
        dao.deleteStation(station)
    }

    /** Returns list of (listId, displayName) pairs available. "MY" = user-defined, rest = defaults. */
    suspend fun getAvailableLists(): List<Pair<String, String>> {
        val defaults = getAvailableCountries()
        // "MY" is added after the sorted countries, so it is always last, and it is the only entry
        // when the asset cannot be read.
        return defaults + ("MY" to "My Stations")
    }

    suspend fun getAvailableCountries(): List<Pair<String, String>> {
        // Any read or parse failure, including a country entry that is not an object, empties the
        // whole result.
        return try {
            val jsonStr = assetManager.open("radio_stations.json")
                .bufferedReader()
                .use(BufferedReader::readText)

            val root = Json.parseToJsonElement(jsonStr).jsonObject
            val countries = root["countries"] ?: return emptyList()
            val countriesObj = countries as? JsonObject ?: return emptyList()
            // The result is sorted by display label, which falls back to the country key when
            // "label" is missing.
            countriesObj.entries.map { (key, value) ->
                val obj = value.jsonObject
                val label = obj["label"]?.jsonPrimitive?.content ?: key
                key to label
            }.sortedBy { it.second }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Load default stations for a given country code from the bundled radio_stations.json. */
    suspend fun loadDefaultStationsForCountry(countryCode: String): List<RadioStationEntity> {
        return try {
            val jsonStr = assetManager.open("radio_stations.json")
                .bufferedReader()
                .use(BufferedReader::readText)

            val root = Json.parseToJsonElement(jsonStr).jsonObject
            val countries = root["countries"] ?: return emptyList()
            val countriesObj = countries as? JsonObject ?: return emptyList()

            // An unknown code, or a country or station list of the wrong JSON type, yields no
            // defaults.
            val country = countriesObj[countryCode] as? JsonObject ?: return emptyList()
            val stations = country["stations"] as? JsonArray ?: return emptyList()

            // A station element that is not an object throws, and the catch below then drops every
            // station of that country.
            stations.mapIndexed { index, element ->
                val obj = element.jsonObject
                val name = obj["name"]?.jsonPrimitive?.content ?: "Unknown"
                val streamUrl = obj["streamUrl"]?.jsonPrimitive?.content ?: ""
                // runCatching turns a non-primitive icon value into null instead of failing the
                // whole country.
                val iconPath = obj["iconPath"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
                // The order is read from the content text, so 3 and "3" both work; otherwise the
                // array position is used, so the third element gets 2.
                val orderIndex = obj["orderIndex"]?.jsonPrimitive?.content?.toIntOrNull() ?: index

                RadioStationEntity(
                    name = name, streamUrl = streamUrl, iconPath = iconPath,
                    orderIndex = orderIndex, listId = countryCode
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Ensure default stations are loaded for the given list. Existing stations are only replaced
     * if the list is empty or an icon path contains "Redirect".
     */
    suspend fun ensureDefaultStations(listId: String) {
        val existing = dao.getStations(listId)
        // Icon paths containing "Redirect" mark stored rows as outdated even when the list is not
        // empty.
        val hasRedirectIcons = existing.any { it.iconPath?.contains("Redirect") == true }
        if (existing.isNotEmpty() && !hasRedirectIcons) return

        // For "MY" or a country missing from the asset there are no defaults, and the existing
        // rows are kept rather than leaving the list empty.
        val defaults = if (listId == "MY") {
            emptyList()
        } else {
            loadDefaultStationsForCountry(listId)
        }
        if (defaults.isEmpty()) return
        // Remove outdated entries
        existing.forEach { dao.deleteStation(it) }
        defaults.forEach { dao.insertStation(it) }
    }

    /** Switch to a different predefined list — ensures stations exist. */
    suspend fun switchToList(listId: String) {
        ensureDefaultStations(listId)
    }

    /** Reset a specific list to factory defaults by clearing and re-inserting. */
    suspend fun resetToDefaults(listId: String) {
        val existing = dao.getStations(listId)
        // Unlike ensureDefaultStations, rows are deleted before the defaults load, so resetting
        // "MY" or a missing country leaves the list empty.
        existing.forEach { dao.deleteStation(it) }
        val defaults = if (listId == "MY") {
            emptyList()
        } else {
            loadDefaultStationsForCountry(listId)
        }
        if (defaults.isEmpty()) return
        defaults.forEach { dao.insertStation(it) }
    }

    /** Download and cache icons for all stations that have a remote URL. */
    suspend fun prefetchIcons() {
        val allStations = dao.getAllStations()
        allStations.forEach { station ->
            val path = station.iconPath
            // Only http or https paths are fetched; local paths and blank values are skipped.
            if (!path.isNullOrBlank() && path.startsWith("http", ignoreCase = true)) {
                val cached = RadioIconResolver.getCachedFile(context, path)
                // Stations are resolved one after another, and only when no cached file exists
                // yet.
                if (cached == null) {
                    RadioIconResolver.resolve(context, path)
                }
            }
        }
    }

    suspend fun getExportData(listId: String): String {
        val stations = dao.getStations(listId)
        val export = RadioStationExport(stations = stations)
        // The result holds only this list's rows, wrapped in RadioStationExport.
        return LauncherJson.json.encodeToString(RadioStationExport.serializer(), export)
    }

    /** Import stations from JSON file content, replacing existing stations in this list. */
    suspend fun importStations(listId: String, json: String) {
        // Malformed JSON throws here, before clearAll, so the stored list is left untouched in
        // that case.
        val export = LauncherJson.json.decodeFromString(RadioStationExport.serializer(), json)
        dao.clearAll(listId)
        // Each imported station is re-tagged with the target list id, whatever list it was
        // exported from.
        export.stations.forEach { station ->
            dao.insertStation(station.copy(listId = listId))
        }
    }
}
