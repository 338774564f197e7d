/*
 * LrcLibServer: a small working replacement for the lrclib lyrics service, for runs and tests on
 * this machine (127.0.0.1 only). It answers from the .lrc files in a folder it is given.
 *
 * Written from the app's client (data/repository/LyricsRepository.kt, LrcLibResponse.kt), it serves
 * the one endpoint called:
 *   GET /api/get?artist_name=..&track_name=..[&album_name=..][&duration=<seconds>]
 *     200 {id, trackName, artistName, albumName, duration, instrumental, plainLyrics, syncedLyrics}
 *     404 {code, name: "TrackNotFound", message} when no file matches; 400 without artist or track.
 * What it does: every .lrc file in the folder is read at every request (so files may be added while it runs).
 * Its ID tags [ar:], [ti:], [al:], [length: m:ss] describe the track; a file without [ar:]/[ti:]
 * is named "<artist> - <title>.lrc". A request matches when artist and title are equal ignoring
 * case and surrounding blanks, the album too when both sides name one, and the duration within
 * 2 s when both sides give one. The time-tagged lines are the syncedLyrics (null when there are
 * none); the lyric text without tags (and any untagged text line) is the plainLyrics; a file with
 * no lyric text (or an [instrumental] tag) is instrumental, with both null. Every request is kept in [requests] (path and query), newest last.
 *
 * The app calls the fixed https://lrclib.net: to point it here, serve https with the
 * certificate of stubs/fixedhosts/FixedHosts.kt (tls = FixedHosts.serverContext) and route
 * lrclib.net to this port there. Plain http is for other clients.
 *
 * Start: java -cp <kotlin-stdlib + compiled stub> stubs.lyrics.LrcLibServerKt <folder> [port, default 8096]
 */
package stubs.lyrics

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import kotlin.math.abs

class LrcLibServer(private val folder: File, port: Int = 0, tls: SSLContext? = null) {
    private val server: HttpServer = if (tls != null) {
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        }
    } else {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    }

    /** Requests received, as "path?query" (decoded), newest last. */
    val requests = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): LrcLibServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class Track(
        val id: Long, val artist: String, val title: String, val album: String?, val durationS: Double?,
        val synced: String?, val plain: String?
    )

    private fun handle(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery)
        requests += ex.requestURI.path + (ex.requestURI.rawQuery?.let { "?" + URLDecoder.decode(it, "UTF-8") } ?: "")
        if (ex.requestMethod != "GET" || ex.requestURI.path.trimEnd('/') != "/api/get") {
            return send(ex, 404, error(404, "NotFound", "No such endpoint"))
        }
        val artist = query["artist_name"]?.trim()
        val title = query["track_name"]?.trim()
        if (artist.isNullOrEmpty() || title.isNullOrEmpty()) {
            return send(ex, 400, error(400, "ValidationError", "artist_name and track_name are required"))
        }
        val album = query["album_name"]?.trim()?.takeIf { it.isNotEmpty() }
        val duration = query["duration"]?.toDoubleOrNull()
        val track = tracks().firstOrNull { t ->
            t.artist.equals(artist, ignoreCase = true) && t.title.equals(title, ignoreCase = true) &&
                (album == null || t.album == null || t.album.equals(album, ignoreCase = true)) &&
                (duration == null || t.durationS == null || abs(t.durationS - duration) <= 2.0)
        } ?: return send(ex, 404, error(404, "TrackNotFound", "Failed to find specified track"))
        val body = buildString {
            append("{\"id\":").append(track.id)
            append(",\"trackName\":").append(str(track.title))
            append(",\"artistName\":").append(str(track.artist))
            append(",\"albumName\":").append(str(track.album))
            append(",\"duration\":").append(track.durationS ?: "null")
            append(",\"instrumental\":").append(track.synced == null && track.plain == null)
            append(",\"plainLyrics\":").append(str(track.plain))
            append(",\"syncedLyrics\":").append(str(track.synced))
            append("}")
        }
        send(ex, 200, body)
    }

    private fun tracks(): List<Track> =
        (folder.listFiles { f -> f.isFile && f.name.endsWith(".lrc", ignoreCase = true) } ?: emptyArray())
            .sortedBy { it.name }
            .mapIndexedNotNull { index, file -> readTrack(index + 1L, file) }

    private fun readTrack(id: Long, file: File): Track? {
        val tags = mutableMapOf<String, String>()
        val synced = mutableListOf<String>()
        val plain = mutableListOf<String>()
        for (raw in file.readLines()) {
            val line = raw.trim()
            val tag = ID_TAG.matchEntire(line)
            if (tag != null) {
                tags[tag.groupValues[1].lowercase()] = tag.groupValues[2].trim()
                continue
            }
            if (TIME_TAG.find(line)?.range?.first == 0) {
                synced += line
                plain += line.replace(TIME_TAG, "").trim()
            } else if (line.isNotEmpty()) {
                plain += line
            }
        }
        val name = file.nameWithoutExtension
        val artist = tags["ar"] ?: name.substringBefore(" - ", "").trim().ifEmpty { return null }
        val title = tags["ti"] ?: name.substringAfter(" - ").trim()
        val length = tags["length"]?.let { parseLength(it) }
        val instrumental = "instrumental" in tags || plain.all { it.isEmpty() }
        return Track(
            id, artist, title, tags["al"], length,
            synced = if (instrumental || synced.isEmpty()) null else synced.joinToString("\n"),
            plain = if (instrumental) null else plain.joinToString("\n")
        )
    }

    private fun parseLength(s: String): Double? {
        val parts = s.split(":")
        return when (parts.size) {
            1 -> parts[0].toDoubleOrNull()
            2 -> parts[0].toIntOrNull()?.let { m -> parts[1].toDoubleOrNull()?.let { m * 60 + it } }
            else -> null
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun error(code: Int, name: String, message: String) =
        "{\"code\":$code,\"name\":${str(name)},\"message\":${str(message)}}"

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val ID_TAG = Regex("""^\[([a-zA-Z]+):(.*)]$""")
        val TIME_TAG = Regex("""\[\d+:\d{1,2}(?:[.:]\d{1,3})?]""")

        fun str(s: String?): String = if (s == null) "null" else buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}

fun main(args: Array<String>) {
    val folder = File(args.getOrNull(0) ?: error("usage: LrcLibServerKt <folder> [port]"))
    val server = LrcLibServer(folder, args.getOrNull(1)?.toInt() ?: 8096).start()
    println("lrclib replacement on http://127.0.0.1:${server.port} serving ${folder.absolutePath}")
}
