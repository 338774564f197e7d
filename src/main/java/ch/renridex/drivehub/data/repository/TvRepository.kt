/*
 * Manages the stored TV station list on top of the DAO. It exposes the stations as a live flow and
 * as a one-shot list, appends new stations at the end of the order, seeds a test stream and a
 * fixed default set, and round-trips the whole list through JSON. Order rests on orderIndex: new
 * stations take the current maximum plus one, and the seeded test stream takes -1, below the
 * defaults' 0 to 4.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.TvDao
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.TvStationExport
import kotlinx.coroutines.flow.Flow

class TvRepository(private val dao: TvDao) {

    /**
     * Obtained once when the repository is built; collectors see later inserts, updates and
     * deletes through the DAO's flow.
     */
    val stations: Flow<List<TvStationEntity>> = dao.getAllStationsFlow()

    suspend fun getAllStations() = dao.getAllStations()

    suspend fun addStation(name: String, url: String, iconPath: String? = null) {
        // An empty table yields null, so the first station gets index 0; if the highest index is
        // 4, the new station gets 5.
        val maxIndex = dao.getMaxOrderIndex() ?: -1
        dao.insertStation(
            TvStationEntity(
                name = name,
                streamUrl = url,
                iconPath = iconPath,
                orderIndex = maxIndex + 1
            )
        )
    }

    suspend fun updateStation(station: TvStationEntity) {
        dao.updateStation(station)
    }

    suspend fun deleteStation(station: TvStationEntity) {
        dao.deleteStation(station)
    }

    suspend fun ensureDefaultStations() {
        // This snapshot is taken before any insert below, so on an empty table both the test
        // stream and all defaults get seeded in one call.
        val existing = dao.getAllStations()
        
        // Ensure MUX Test Stream is always there
        val muxUrl = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"
        // Any station whose URL merely contains this substring counts as present, including one
        // added by the user.
        if (existing.none { it.streamUrl.contains("mux.dev") }) {
            dao.insertStation(
                TvStationEntity(
                    name = "MUX Test Stream",
                    streamUrl = muxUrl,
                    iconPath = null,
                    orderIndex = -1 // Put at top
                )
            )
        }

        // Defaults are only seeded when the table was empty before this call
        if (existing.isNotEmpty()) return

        val defaults = listOf(
            TvStationEntity(
                name = "SRF 1",
                streamUrl = "https://srgssr-vcdn-swiss-general.secure.footprint.net/at/srf1/index.m3u8",
                iconPath = "https://upload.wikimedia.org/wikipedia/commons/thumb/1/1b/SRF_1_2012.svg/1200px-SRF_1_2012.svg.png",
                orderIndex = 0
            ),
            TvStationEntity(
                name = "SRF zwei",
                streamUrl = "https://srgssr-vcdn-swiss-general.secure.footprint.net/at/srf2/index.m3u8",
                iconPath = "https://upload.wikimedia.org/wikipedia/commons/thumb/c/ca/SRF_zwei_logo_2012.svg/1200px-SRF_zwei_logo_2012.svg.png",
                orderIndex = 1
            ),
            TvStationEntity(
                name = "SRF info",
                streamUrl = "https://srgssr-vcdn-swiss-general.secure.footprint.net/at/srfinfo/index.m3u8",
                iconPath = "https://upload.wikimedia.org/wikipedia/commons/thumb/8/8c/SRF_info_logo_2012.svg/1200px-SRF_info_logo_2012.svg.png",
                orderIndex = 2
            ),
            TvStationEntity(
                name = "RTS Un",
                streamUrl = "https://srgssr-vcdn-swiss-general.secure.footprint.net/at/rts1/index.m3u8",
                iconPath = "https://upload.wikimedia.org/wikipedia/commons/thumb/e/e0/RTS_Un_logo_2012.svg/1200px-RTS_Un_logo_2012.svg.png",
                orderIndex = 3
            ),
            TvStationEntity(
                name = "RSI LA 1",
                streamUrl = "https://srgssr-vcdn-swiss-general.secure.footprint.net/at/rsi1/index.m3u8",
                iconPath = "https://upload.wikimedia.org/wikipedia/commons/thumb/6/6f/RSI_La_1_logo_2012.svg/1200px-RSI_La_1_logo_2012.svg.png",
                orderIndex = 4
            )
        )

        // The defaults carry fixed indexes 0 to 4 rather than going through addStation, so they
        // sit after the test stream's -1.
        defaults.forEach { dao.insertStation(it) }
    }

    suspend fun getExportData(): String {
        val stations = dao.getAllStations()
        val export = TvStationExport(stations = stations)
        // Uses the shared Json configuration so that importStations can read the output back.
        return LauncherJson.json.encodeToString(TvStationExport.serializer(), export)
    }

    suspend fun importStations(json: String) {
        // Decoding happens before clearAll, so malformed input throws and leaves the existing
        // stations untouched.
        val export = LauncherJson.json.decodeFromString(TvStationExport.serializer(), json)
        dao.clearAll()
        // Stations are inserted as decoded, keeping their exported orderIndex values rather than
        // renumbering them.
        export.stations.forEach { dao.insertStation(it) }
    }
}
