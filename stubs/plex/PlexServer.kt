/*
 * Plex replacements for runs and tests on this machine (127.0.0.1 only), written from the app's
 * client (media/plex/PlexRepository.kt, PlexMediaSource.kt, PlexTokenInterceptor.kt):
 *
 * PlexMediaServer: a small working replacement for the user's Plex Media Server. The app reaches it
 * through the `plexServerUrl` setting (e.g. http://127.0.0.1:32400). It lists and serves what lies
 * in the folder it is given: every sub-folder is a library section (key 1, 2, ... by name; type
 * "movie" when it holds video files, "artist" for audio, "photo" for pictures), every media file
 * under it an item (ratingKey fixed per file for the server's lifetime, title = file name without
 * extension, a picture with the same base name is its thumb). Endpoints, all needing a token the
 * sign-in issued (X-Plex-Token header or query parameter; 401 otherwise), JSON as
 * {"MediaContainer":{"size":n,"Directory"|"Metadata":[...]}}:
 *   GET /library/sections                      the sections
 *   GET /library/sections/<key>/all            the section's items (404 for an unknown key)
 *   GET /library/onDeck                        items played part-way (a timeline report with
 *                                              0 < time, and time < 95 % of duration when known), latest first
 *   GET /library/all?query=<text>              items whose title contains the text, ignoring case
 *   GET /:/timeline?ratingKey&state&time&duration   records the player's progress (viewOffset)
 *   GET /library/metadata/<ratingKey>/thumb    the item's picture
 *   GET /library/parts/<ratingKey>/<file>      the media file itself
 *   GET /video/:/transcode/universal/start.m3u8?path=/library/metadata/<ratingKey>
 *                                              an HLS media playlist; it does not transcode: the
 *                                              original file is its one segment
 * Every request is kept in [requests].
 *
 * PlexTvStandIn: a plain stand-in for plex.tv's PIN sign-in (the app calls the fixed
 * https://plex.tv/api/v2/pins; serve it with tls = FixedHosts.serverContext and route plex.tv to it
 * in stubs/fixedhosts/FixedHosts.kt). POST /api/v2/pins (X-Plex-Client-Identifier required) issues
 * a PIN {id, code, product, clientIdentifier, createdAt, expiresAt, authToken:null}; GET
 * /api/v2/pins/<id> (same client identifier) answers it again, with authToken once the user has
 * entered the code: link(code), or PUT /api/v2/pins/link?code=<code> as plex.tv/link does. PINs
 * expire after 15 minutes. The media server accepts the tokens issued here (isValidToken).
 *
 * Start both: java -cp <kotlin-stdlib + kotlinx-serialization-json + compiled stub>
 *   stubs.plex.PlexServerKt <folder> [server port, default 32400] [plex.tv stand-in port, default 32401 (plain http)]
 */
package stubs.plex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext

/** One request as a server saw it. */
data class PlexRequest(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>) {
    val token: String? get() = headers["x-plex-token"] ?: query["X-Plex-Token"]
}

private fun createServer(port: Int, tls: SSLContext?): HttpServer {
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    return if (tls != null) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
    else HttpServer.create(address, 0)
}

private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

private fun record(ex: HttpExchange, into: MutableList<PlexRequest>): PlexRequest {
    val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
    return PlexRequest(ex.requestMethod, ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), headers).also { into += it }
}

private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
}

private fun sendJson(ex: HttpExchange, code: Int, json: JsonElement) =
    send(ex, code, json.toString().toByteArray(), "application/json")

class PlexTvStandIn(port: Int = 0, tls: SSLContext? = null) {
    private class Pin(val id: Int, val code: String, val clientId: String, val created: Instant, var token: String? = null)

    private val server = createServer(port, tls)
    private val pins = ConcurrentHashMap<Int, Pin>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val nextId = AtomicInteger(1000)
    private val random = SecureRandom()

    val requests = CopyOnWriteArrayList<PlexRequest>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): PlexTvStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    fun isValidToken(token: String?): Boolean = token != null && token in tokens

    /** The user enters [code] at plex.tv/link: the PIN gets a token. False for an unknown or expired code. */
    fun link(code: String): Boolean {
        val pin = pins.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) && !expired(it) } ?: return false
        if (pin.token == null) {
            pin.token = (1..20).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            tokens += pin.token!!
        }
        return true
    }

    private fun expired(pin: Pin) = Instant.now().isAfter(pin.created.plusSeconds(900))

    private fun handle(ex: HttpExchange) {
        val req = record(ex, requests)
        val clientId = req.headers["x-plex-client-identifier"]
        val path = req.path.trimEnd('/')
        when {
            path == "/api/v2/pins/link" && ex.requestMethod == "PUT" -> {
                if (link(req.query["code"].orEmpty())) send(ex, 204, ByteArray(0), "text/plain")
                else sendJson(ex, 404, error("Code not found or expired"))
            }
            path == "/api/v2/pins" && ex.requestMethod == "POST" -> {
                if (clientId.isNullOrBlank()) return sendJson(ex, 400, error("X-Plex-Client-Identifier is missing"))
                val code = (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
                val pin = Pin(nextId.incrementAndGet(), code, clientId, Instant.now())
                pins[pin.id] = pin
                sendJson(ex, 201, pinJson(pin, req.headers["x-plex-product"]))
            }
            path.startsWith("/api/v2/pins/") && ex.requestMethod == "GET" -> {
                val pin = path.substringAfterLast('/').toIntOrNull()?.let { pins[it] }
                if (pin == null || pin.clientId != clientId || expired(pin)) sendJson(ex, 404, error("Not Found"))
                else sendJson(ex, 200, pinJson(pin, req.headers["x-plex-product"]))
            }
            else -> sendJson(ex, 404, error("Not Found"))
        }
    }

    private fun pinJson(pin: Pin, product: String?) = buildJsonObject {
        put("id", pin.id)
        put("code", pin.code)
        put("product", product ?: "Plex Web")
        put("trusted", false)
        put("clientIdentifier", pin.clientId)
        put("expiresIn", 900)
        put("createdAt", pin.created.toString())
        put("expiresAt", pin.created.plusSeconds(900).toString())
        put("authToken", pin.token?.let { JsonPrimitive(it) } ?: kotlinx.serialization.json.JsonNull)
    }

    private fun error(message: String) = buildJsonObject {
        put("errors", buildJsonArray { add(buildJsonObject { put("message", message) }) })
    }

    private companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

class PlexMediaServer(
    private val folder: File,
    private val tokenValid: (String?) -> Boolean,
    port: Int = 0
) {
    private class Progress(val time: Long, val duration: Long, val state: String, val at: Long)
    private class Item(val ratingKey: String, val file: File, val section: Int, val type: String, val thumb: File?)

    private val server = createServer(port, null)
    private val ratingKeys = ConcurrentHashMap<String, String>()
    private val nextKey = AtomicInteger(100)
    private val progress = ConcurrentHashMap<String, Progress>()
    private val updates = AtomicInteger()

    val requests = CopyOnWriteArrayList<PlexRequest>()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): PlexMediaServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun sections(): List<File> =
        (folder.listFiles { f -> f.isDirectory } ?: emptyArray()).sortedBy { it.name }

    private fun items(): List<Item> = sections().flatMapIndexed { index, dir ->
        val files = dir.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(dir).path }.toList()
        val media = files.filter { kindOf(it) != null }
        val videoOrAudio = media.any { kindOf(it) != "photo" }
        media.filter { !videoOrAudio || kindOf(it) != "photo" }.map { f ->
            val key = ratingKeys.computeIfAbsent(f.canonicalPath) { nextKey.incrementAndGet().toString() }
            val thumb = if (kindOf(f) == "photo") f else files.firstOrNull {
                it != f && kindOf(it) == "photo" && it.parentFile == f.parentFile && it.nameWithoutExtension == f.nameWithoutExtension
            }
            Item(key, f, index + 1, itemType(kindOf(f)!!), thumb)
        }
    }

    private fun sectionType(dir: File): String {
        val kinds = dir.walkTopDown().filter { it.isFile }.mapNotNull { kindOf(it) }.toSet()
        return when {
            "video" in kinds -> "movie"
            "audio" in kinds -> "artist"
            else -> "photo"
        }
    }

    private fun itemType(kind: String) = when (kind) { "video" -> "movie"; "audio" -> "track"; else -> "photo" }

    private fun kindOf(f: File): String? = when (f.extension.lowercase()) {
        in VIDEO -> "video"
        in AUDIO -> "audio"
        in PICTURE -> "photo"
        else -> null
    }

    private fun handle(ex: HttpExchange) {
        val req = record(ex, requests)
        if (!tokenValid(req.token)) return send(ex, 401, "Unauthorized".toByteArray(), "text/plain")
        val path = req.path
        when {
            path == "/library/sections" -> sendJson(ex, 200, container(directories = sections().mapIndexed { i, dir ->
                buildJsonObject {
                    put("key", (i + 1).toString())
                    put("title", dir.name)
                    put("type", sectionType(dir))
                }
            }))
            SECTION_ALL.matches(path) -> {
                val key = SECTION_ALL.find(path)!!.groupValues[1].toIntOrNull()
                if (key == null || key !in 1..sections().size) return send(ex, 404, ByteArray(0), "text/plain")
                sendJson(ex, 200, container(metadata = items().filter { it.section == key }.map(::metadata)))
            }
            path == "/library/onDeck" -> {
                val onDeck = items().mapNotNull { item -> progress[item.ratingKey]?.let { item to it } }
                    .filter { (_, p) -> p.time > 0 && (p.duration <= 0 || p.time < p.duration * 95 / 100) }
                    .sortedByDescending { (_, p) -> p.at }
                    .map { (item, _) -> metadata(item) }
                sendJson(ex, 200, container(metadata = onDeck))
            }
            path == "/library/all" -> {
                val q = req.query["query"] ?: req.query["title"] ?: ""
                sendJson(ex, 200, container(metadata = items().filter { it.file.nameWithoutExtension.contains(q, ignoreCase = true) }.map(::metadata)))
            }
            path == "/:/timeline" -> {
                val rk = req.query["ratingKey"] ?: return send(ex, 400, ByteArray(0), "text/plain")
                if (items().none { it.ratingKey == rk }) return send(ex, 404, ByteArray(0), "text/plain")
                progress[rk] = Progress(
                    req.query["time"]?.toLongOrNull() ?: 0, req.query["duration"]?.toLongOrNull() ?: 0,
                    req.query["state"] ?: "stopped", updates.incrementAndGet().toLong()
                )
                send(ex, 200, ByteArray(0), "text/plain")
            }
            THUMB.matches(path) -> {
                val item = items().firstOrNull { it.ratingKey == THUMB.find(path)!!.groupValues[1] }
                val thumb = item?.thumb ?: return send(ex, 404, ByteArray(0), "text/plain")
                send(ex, 200, thumb.readBytes(), contentType(thumb))
            }
            PART.matches(path) -> {
                val item = items().firstOrNull { it.ratingKey == PART.find(path)!!.groupValues[1] }
                    ?: return send(ex, 404, ByteArray(0), "text/plain")
                send(ex, 200, item.file.readBytes(), contentType(item.file))
            }
            path == "/video/:/transcode/universal/start.m3u8" -> {
                val rk = req.query["path"]?.substringAfterLast('/')
                val item = items().firstOrNull { it.ratingKey == rk } ?: return send(ex, 404, ByteArray(0), "text/plain")
                val token = req.token.orEmpty()
                val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:36000\n" +
                    "#EXTINF:36000,\n${partKey(item)}?X-Plex-Token=$token\n#EXT-X-ENDLIST\n"
                send(ex, 200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
            }
            else -> send(ex, 404, ByteArray(0), "text/plain")
        }
    }

    private fun partKey(item: Item) = "/library/parts/${item.ratingKey}/${item.file.name}"

    private fun metadata(item: Item): JsonObject = buildJsonObject {
        put("ratingKey", item.ratingKey)
        put("key", "/library/metadata/${item.ratingKey}")
        put("title", item.file.nameWithoutExtension)
        put("type", item.type)
        put("librarySectionID", item.section)
        item.thumb?.let { put("thumb", "/library/metadata/${item.ratingKey}/thumb") }
        progress[item.ratingKey]?.takeIf { it.time > 0 }?.let { put("viewOffset", it.time) }
        put("Media", buildJsonArray {
            add(buildJsonObject {
                put("id", item.ratingKey.toInt())
                put("container", item.file.extension.lowercase())
                put("Part", buildJsonArray {
                    add(buildJsonObject {
                        put("id", item.ratingKey.toInt())
                        put("key", partKey(item))
                        put("file", item.file.name)
                        put("size", item.file.length())
                    })
                })
            })
        })
    }

    private fun container(directories: List<JsonObject>? = null, metadata: List<JsonObject>? = null) = buildJsonObject {
        put("MediaContainer", buildJsonObject {
            put("size", (directories ?: metadata).orEmpty().size)
            directories?.let { put("Directory", JsonArray(it)) }
            metadata?.let { put("Metadata", JsonArray(it)) }
        })
    }

    private fun contentType(f: File) = when (f.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "ts" -> "video/mp2t"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        else -> "application/octet-stream"
    }

    private companion object {
        val VIDEO = setOf("mp4", "m4v", "mkv", "mov", "avi", "ts", "webm")
        val AUDIO = setOf("mp3", "flac", "m4a", "aac", "ogg", "wav")
        val PICTURE = setOf("jpg", "jpeg", "png")
        val SECTION_ALL = Regex("^/library/sections/([^/]+)/all$")
        val THUMB = Regex("^/library/metadata/([^/]+)/thumb$")
        val PART = Regex("^/library/parts/([^/]+)/.+$")
    }
}

fun main(args: Array<String>) {
    val folder = File(args.getOrNull(0) ?: error("usage: PlexServerKt <folder> [port] [plex.tv port]"))
    val plexTv = PlexTvStandIn(args.getOrNull(2)?.toInt() ?: 32401).start()
    val server = PlexMediaServer(folder, plexTv::isValidToken, args.getOrNull(1)?.toInt() ?: 32400).start()
    println("Plex media server on ${server.url} serving ${folder.absolutePath}; plex.tv PIN stand-in on http://127.0.0.1:${plexTv.port}")
}
