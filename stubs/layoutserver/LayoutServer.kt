/*
 * LayoutServer: a small working replacement for the DriveHub layout server, for runs and tests on
 * this machine (it listens on 127.0.0.1 only). Point the app at it with the `layoutServerUrl`
 * setting, e.g. http://127.0.0.1:8095.
 *
 * Written from the app's clients (data/remote/LayoutApiClient.kt, ProfileApiClient.kt,
 * GroupTemplateApiClient.kt); it serves only the endpoints they call:
 *   POST /api/v2/auth/device/register         {pairingCode, deviceId, deviceName, ...} -> {deviceId, accessToken}
 *   POST /api/v2/auth/device/auto-register    {deviceId, deviceName, packageName, appVersion, installId, ...}
 *   GET  /api/v2/auth/me                      (bearer) -> {deviceId, deviceName, createdAt}
 *   GET  /api/v2/layouts/published/{profile}[/{name}]
 *   GET|PUT /api/v2/layouts/drafts/{profile}/{name}, POST .../publish          (bearer)
 *   GET  /api/v2/profiles/{type}/{profile}[/{name}]            type = vehicle | color | group_template
 *   GET|PUT /api/v2/profiles/{type}/drafts/{profile}/{name}, POST .../publish   (bearer)
 * What it does: pairing codes are issued by the server (printed at start, from
 * POST /admin/pairing-codes with the admin key, or issuePairingCode()), are single-use and expire
 * after 15 minutes; a device registers with one (or auto-registers) and gets a bearer token; drafts
 * and publishing need a valid token (401 without); a PUT must carry the revision it was based on
 * (the draft's, else the published one's, else 0), otherwise 409; each accepted PUT stores what it
 * was sent under revision + 1; publishing turns the draft into the published version. Published
 * lists and documents can be read without a token. With a data folder, everything is kept in
 * <dataDir>/state.json and survives a restart.
 *
 * Start: java -cp <kotlin-stdlib + kotlinx-serialization-json + compiled stub>
 *        stubs.layoutserver.LayoutServerKt [port, default 8095] [dataDir]
 */
package stubs.layoutserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors

class LayoutServer(
    port: Int = 0,
    private val dataDir: File? = null,
    /** Whether devices may register themselves without a pairing code (auto-register). */
    @Volatile var autoRegistration: Boolean = true,
) : AutoCloseable {

    /** One stored version of a layout or profile, as the clients exchange it. */
    data class Document(
        val id: String,
        val profile: String,
        val name: String,
        val revision: Long,
        val updatedAt: String,
        val updatedBy: String,
        val content: JsonObject,
    )

    data class Device(
        val deviceId: String,
        val deviceName: String,
        val createdAt: String,
        val installId: String?,
        val packageName: String?,
        val appVersion: String?,
        val deviceModel: String?,
        val registeredBy: String, // "pairing" or "auto"
    )

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = linkedMapOf<String, Device>()
    private val tokens = hashMapOf<String, String>() // token -> deviceId
    private val pairingCodes = hashMapOf<String, Instant>() // code -> expiry
    /** kind ("layout", "vehicle", "color", "group_template") / profile / name -> document */
    private val drafts = sortedMapOf<String, Document>()
    private val published = sortedMapOf<String, Document>()

    /** Needed to issue pairing codes over HTTP (POST /admin/pairing-codes). */
    val adminKey: String = newSecret(18)

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        load()
        http.createContext("/") { exchange ->
            try {
                exchange.use { handle(it) }
            } catch (e: Exception) {
                System.err.println("LayoutServer: ${exchange.requestMethod} ${exchange.requestURI}: $e")
            }
        }
        http.executor = executor
        http.start()
    }

    override fun close() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ── What the server holds (for the person running it, and for tests) ───────────────────────

    /** Issues a single-use pairing code, valid for 15 minutes. */
    fun issuePairingCode(): String = synchronized(lock) {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val raw = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        pairingCodes[raw] = Instant.now().plus(PAIRING_CODE_LIFETIME)
        "${raw.substring(0, 4)}-${raw.substring(4)}"
    }

    /** Invalidates every issued token (as after a key rotation); devices must register again. */
    fun revokeTokens() = synchronized(lock) {
        tokens.clear()
        save()
    }

    fun devices(): List<Device> = synchronized(lock) { devices.values.toList() }

    fun draft(kind: String, profile: String, name: String): Document? = synchronized(lock) { drafts[key(kind, profile, name)] }

    fun published(kind: String, profile: String, name: String): Document? = synchronized(lock) { published[key(kind, profile, name)] }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────

    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: JsonElement?)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: HttpError) {
            Reply(e.status, buildJsonObject { put("error", e.message) })
        }
        val bytes = reply.body?.toString()?.toByteArray(Charsets.UTF_8)
        if (bytes == null || reply.status == 204) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val parts = exchange.requestURI.rawPath.trim('/').split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
        if (parts == listOf("admin", "pairing-codes")) {
            requireMethod(method, "POST")
            if (bearer(exchange) != adminKey) throw HttpError(401, "admin key required")
            val code = issuePairingCode()
            return Reply(201, buildJsonObject { put("pairingCode", code) })
        }
        if (parts.size < 3 || parts[0] != "api" || parts[1] != "v2") throw HttpError(404, "no such endpoint")
        val rest = parts.drop(2)
        return when (rest.first()) {
            "auth" -> auth(exchange, method, rest.drop(1))
            "layouts" -> documents(exchange, method, "layout", "layoutId", rest.drop(1), withTypeInList = false)
            "profiles" -> {
                val type = rest.getOrNull(1) ?: throw HttpError(404, "no profile type")
                if (type !in PROFILE_TYPES) throw HttpError(404, "unknown profile type '$type'")
                // A published profile called "drafts" is reached by the shorter paths.
                documents(exchange, method, type, "profileId", rest.drop(2), withTypeInList = true)
            }
            else -> throw HttpError(404, "no such endpoint")
        }
    }

    private fun auth(exchange: HttpExchange, method: String, path: List<String>): Reply = when (path) {
        listOf("device", "register") -> {
            requireMethod(method, "POST")
            val body = readObject(exchange)
            val code = body.string("pairingCode")?.uppercase()?.filter { it.isLetterOrDigit() }
            val deviceId = body.requireString("deviceId")
            val deviceName = body.requireString("deviceName")
            synchronized(lock) {
                val expiry = code?.let { pairingCodes[it] }
                if (expiry == null || expiry.isBefore(Instant.now())) {
                    code?.let { pairingCodes.remove(it) }
                    throw HttpError(401, "pairing code unknown, used or expired")
                }
                pairingCodes.remove(code)
                val token = enrol(deviceId, deviceName, body, "pairing")
                Reply(200, buildJsonObject { put("deviceId", deviceId); put("accessToken", token) })
            }
        }
        listOf("device", "auto-register") -> {
            requireMethod(method, "POST")
            val body = readObject(exchange)
            val deviceId = body.requireString("deviceId")
            val deviceName = body.requireString("deviceName")
            body.requireString("packageName")
            body.requireString("appVersion")
            body.requireString("installId")
            if (!autoRegistration) throw HttpError(403, "auto-registration is switched off on this server")
            synchronized(lock) {
                val token = enrol(deviceId, deviceName, body, "auto")
                Reply(200, buildJsonObject { put("deviceId", deviceId); put("accessToken", token) })
            }
        }
        listOf("me") -> {
            requireMethod(method, "GET")
            val device = requireDevice(exchange)
            Reply(200, buildJsonObject {
                put("deviceId", device.deviceId)
                put("deviceName", device.deviceName)
                put("createdAt", device.createdAt)
            })
        }
        else -> throw HttpError(404, "no such endpoint")
    }

    /** Records the device (keeping its first registration time) and gives it a fresh token. */
    private fun enrol(deviceId: String, deviceName: String, body: JsonObject, how: String): String {
        val previous = devices[deviceId]
        devices[deviceId] = Device(
            deviceId = deviceId,
            deviceName = deviceName,
            createdAt = previous?.createdAt ?: Instant.now().toString(),
            installId = body.string("installId") ?: previous?.installId,
            packageName = body.string("packageName") ?: previous?.packageName,
            appVersion = body.string("appVersion") ?: previous?.appVersion,
            deviceModel = body.string("deviceModel") ?: previous?.deviceModel,
            registeredBy = how,
        )
        // One device holds one token: older ones stop working.
        tokens.values.removeAll { it == deviceId }
        val token = newSecret(32)
        tokens[token] = deviceId
        save()
        return token
    }

    /**
     * Layouts: path after /layouts is published/{profile}[/{name}] or drafts/{profile}/{name}[/publish].
     * Profiles: path after /profiles/{type} is {profile}[/{name}] or drafts/{profile}/{name}[/publish].
     */
    private fun documents(
        exchange: HttpExchange,
        method: String,
        kind: String,
        idField: String,
        path: List<String>,
        withTypeInList: Boolean,
    ): Reply {
        val isDraft = path.firstOrNull() == "drafts" && path.size >= 3
        if (isDraft) {
            val profile = path[1]
            val name = path[2]
            val tail = path.drop(3)
            val device = requireDevice(exchange)
            return when {
                tail.isEmpty() && method == "GET" -> synchronized(lock) {
                    val doc = drafts[key(kind, profile, name)] ?: throw HttpError(404, "no draft '$name'")
                    Reply(200, doc.toJson(idField))
                }
                tail.isEmpty() && method == "PUT" -> saveDraft(exchange, kind, idField, profile, name, device)
                tail == listOf("publish") && method == "POST" -> synchronized(lock) {
                    val k = key(kind, profile, name)
                    val draft = drafts[k] ?: throw HttpError(404, "no draft '$name' to publish")
                    val doc = draft.copy(updatedAt = Instant.now().toString(), updatedBy = device.deviceId)
                    published[k] = doc
                    drafts.remove(k)
                    save()
                    Reply(200, buildJsonObject { put("success", true); put("revision", doc.revision) })
                }
                tail.isEmpty() || tail == listOf("publish") -> throw HttpError(405, "method not allowed")
                else -> throw HttpError(404, "no such endpoint")
            }
        }
        val at = if (kind == "layout") {
            if (path.firstOrNull() != "published") throw HttpError(404, "no such endpoint")
            path.drop(1)
        } else {
            path
        }
        requireMethod(method, "GET")
        return when (at.size) {
            1 -> synchronized(lock) {
                val profile = at[0]
                val prefix = key(kind, profile, "")
                val items = published.filterKeys { it.startsWith(prefix) }.values.map { doc ->
                    buildJsonObject {
                        put("name", doc.name)
                        put(idField, doc.id)
                        put("revision", doc.revision)
                        put("updatedAt", doc.updatedAt)
                        put("updatedBy", doc.updatedBy)
                    }
                }
                Reply(200, buildJsonObject {
                    put("profile", profile)
                    if (withTypeInList) put("profileType", kind)
                    put(if (kind == "layout") "layouts" else "profiles", JsonArray(items))
                })
            }
            2 -> synchronized(lock) {
                val doc = published[key(kind, at[0], at[1])]
                    ?: throw HttpError(404, "nothing published as '${at[1]}'")
                Reply(200, doc.toJson(idField))
            }
            else -> throw HttpError(404, "no such endpoint")
        }
    }

    private fun saveDraft(exchange: HttpExchange, kind: String, idField: String, profile: String, name: String, device: Device): Reply {
        val body = readObject(exchange)
        val baseRevision = (body["revision"] as? JsonPrimitive)?.longOrNull
            ?: throw HttpError(400, "revision missing")
        val content = body["content"] as? JsonObject ?: throw HttpError(400, "content must be a JSON object")
        synchronized(lock) {
            val k = key(kind, profile, name)
            val existingDraft = drafts[k]
            val current = existingDraft ?: published[k]
            val currentRevision = current?.revision ?: 0L
            if (baseRevision != currentRevision) {
                throw HttpError(409, "revision $baseRevision is stale, the server holds revision $currentRevision")
            }
            val doc = Document(
                id = current?.id ?: body.string(idField)?.takeIf { it.isNotBlank() } ?: "$profile-$name",
                profile = profile,
                name = name,
                revision = currentRevision + 1,
                updatedAt = Instant.now().toString(),
                updatedBy = device.deviceId,
                content = content,
            )
            drafts[k] = doc
            save()
            return Reply(if (existingDraft == null) 201 else 200, doc.toJson(idField))
        }
    }

    private fun requireDevice(exchange: HttpExchange): Device {
        val token = bearer(exchange) ?: throw HttpError(401, "bearer token required")
        synchronized(lock) {
            val deviceId = tokens[token] ?: throw HttpError(401, "token unknown or revoked")
            return devices[deviceId] ?: throw HttpError(401, "device unknown")
        }
    }

    private fun bearer(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) return null
        return header.substring(7).trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    private fun requireMethod(method: String, expected: String) {
        if (method != expected) throw HttpError(405, "method not allowed")
    }

    private fun readObject(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw HttpError(400, "body must be a JSON object")
        }
    }

    private fun JsonObject.string(field: String): String? = (this[field] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.requireString(field: String): String =
        string(field)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$field missing")

    private fun Document.toJson(idField: String) = buildJsonObject {
        put(idField, id)
        put("profile", profile)
        put("name", name)
        put("revision", revision)
        put("updatedAt", updatedAt)
        put("updatedBy", updatedBy)
        put("content", content)
    }

    private fun key(kind: String, profile: String, name: String) = "$kind/$profile/$name"

    private fun newSecret(bytes: Int): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    // ── Keeping the state in <dataDir>/state.json ─────────────────────────────────────────────

    private fun save() {
        val dir = dataDir ?: return
        dir.mkdirs()
        fun docs(map: Map<String, Document>) = buildJsonObject {
            map.forEach { (k, d) ->
                put(k, buildJsonObject {
                    put("id", d.id); put("profile", d.profile); put("name", d.name); put("revision", d.revision)
                    put("updatedAt", d.updatedAt); put("updatedBy", d.updatedBy); put("content", d.content)
                })
            }
        }
        val state = buildJsonObject {
            put("devices", buildJsonArray {
                devices.values.forEach { d ->
                    add(buildJsonObject {
                        put("deviceId", d.deviceId); put("deviceName", d.deviceName); put("createdAt", d.createdAt)
                        put("installId", d.installId); put("packageName", d.packageName); put("appVersion", d.appVersion)
                        put("deviceModel", d.deviceModel); put("registeredBy", d.registeredBy)
                    })
                }
            })
            put("tokens", JsonObject(tokens.mapValues { JsonPrimitive(it.value) }))
            put("drafts", docs(drafts))
            put("published", docs(published))
        }
        val tmp = File(dir, "state.json.tmp")
        tmp.writeText(state.toString())
        tmp.renameTo(File(dir, "state.json"))
    }

    private fun load() {
        val file = dataDir?.let { File(it, "state.json") } ?: return
        if (!file.exists()) return
        val state = Json.parseToJsonElement(file.readText()).jsonObject
        fun JsonElement?.str() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        (state["devices"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            val d = Device(
                o["deviceId"].str()!!, o["deviceName"].str() ?: "", o["createdAt"].str() ?: "",
                o["installId"].str(), o["packageName"].str(), o["appVersion"].str(), o["deviceModel"].str(),
                o["registeredBy"].str() ?: "pairing",
            )
            devices[d.deviceId] = d
        }
        (state["tokens"] as? JsonObject)?.forEach { (t, id) -> tokens[t] = id.jsonPrimitive.content }
        fun docs(o: JsonElement?, into: MutableMap<String, Document>) {
            (o as? JsonObject)?.forEach { (k, v) ->
                val d = v.jsonObject
                into[k] = Document(
                    d["id"].str()!!, d["profile"].str()!!, d["name"].str()!!, d["revision"]!!.jsonPrimitive.longOrNull ?: 0L,
                    d["updatedAt"].str() ?: "", d["updatedBy"].str() ?: "", d["content"]!!.jsonObject,
                )
            }
        }
        docs(state["drafts"], drafts)
        docs(state["published"], published)
    }

    companion object {
        val PROFILE_TYPES = setOf("vehicle", "color", "group_template")
        val PAIRING_CODE_LIFETIME: Duration = Duration.ofMinutes(15)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8095
    val dataDir = args.getOrNull(1)?.let { File(it) }
    val server = LayoutServer(port, dataDir)
    println("LayoutServer listening on ${server.baseUrl}" + (dataDir?.let { " (state in ${it.absolutePath})" } ?: ""))
    println("Pairing code: ${server.issuePairingCode()} (more: POST /admin/pairing-codes with 'Authorization: Bearer ${server.adminKey}')")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
