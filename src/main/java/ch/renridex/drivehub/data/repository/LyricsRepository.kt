package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.LyricsDao
import ch.renridex.drivehub.data.local.entity.LyricsCacheEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Looks lyrics up on an lrclib-style service (`GET /api/get`) and caches every answer in
 * lyrics_cache, keyed by artist and title like MediaManager keys its tracks.
 */
class LyricsRepository(private val lyricsDao: LyricsDao) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the cached row when there is one, otherwise asks the service. Null when the service
     * has no match (404), cannot be reached or answers something that does not decode; those
     * outcomes are not cached, so the next play of the track asks again.
     * [duration] is in milliseconds (MediaState); the service expects seconds.
     */
    suspend fun fetchLyrics(artist: String, title: String, album: String?, duration: Long): LyricsCacheEntity? =
        withContext(Dispatchers.IO) {
            val mediaKey = "$artist-$title"
            lyricsDao.deleteOldLyrics(System.currentTimeMillis() - CACHE_TTL_MS)
            lyricsDao.getLyrics(mediaKey)?.let { return@withContext it }

            val url = "$BASE_URL/api/get".toHttpUrl().newBuilder()
                .addQueryParameter("artist_name", artist)
                .addQueryParameter("track_name", title)
                .apply { if (!album.isNullOrBlank()) addQueryParameter("album_name", album) }
                .apply { if (duration > 0) addQueryParameter("duration", (duration / 1000).toString()) }
                .build()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "DriveHubLauncher/1.0")
                .build()

            val body = try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            } catch (e: IOException) {
                null
            } ?: return@withContext null

            val answer = runCatching {
                LauncherJson.json.decodeFromString(LrcLibResponse.serializer(), body)
            }.getOrNull() ?: return@withContext null

            // An instrumental track is cached too, with both lyrics fields null.
            val entity = LyricsCacheEntity(
                mediaKey = mediaKey,
                artist = artist,
                title = title,
                album = album,
                syncedLyrics = answer.syncedLyrics?.takeIf { it.isNotBlank() },
                plainLyrics = answer.plainLyrics?.takeIf { it.isNotBlank() }
            )
            lyricsDao.insertLyrics(entity)
            entity
        }

    /**
     * Parses LRC text ("[mm:ss.xx] text" per line) into lines sorted by time. A line with several
     * time tags yields one entry per tag; lines without a time tag (e.g. "[ar: …]") are skipped.
     */
    fun parseSyncedLyrics(lrc: String): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        for (raw in lrc.lines()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (true) {
                val match = TIME_TAG.find(rest) ?: break
                if (match.range.first != 0) break
                val minutes = match.groupValues[1].toLong()
                val seconds = match.groupValues[2].toLong()
                val fraction = match.groupValues[3]
                // ".5" is tenths, ".45" hundredths, ".450" milliseconds.
                val millis = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').take(3).toLong()
                times += minutes * 60_000 + seconds * 1_000 + millis
                rest = rest.substring(match.range.last + 1)
            }
            val text = rest.trim()
            times.forEach { lines += LyricLine(timeMs = it, content = text) }
        }
        return lines.sortedBy { it.timeMs }
    }

    private companion object {
        /** lrclib's public instance; nothing in the settings names another lyrics service. */
        const val BASE_URL = "https://lrclib.net"
        const val CACHE_TTL_MS = 30L * 24 * 60 * 60 * 1000
        val TIME_TAG = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    }
}
