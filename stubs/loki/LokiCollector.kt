/*
 * Stand-in for the Grafana Loki log collector that system/LokiLogSink.kt pushes to
 * (POST /loki/api/v1/push, JSON body {"streams":[{"stream":{labels},"values":[["<ns>","<line>"]]}]}).
 * A small working replacement: it keeps every entry it is pushed (in memory, and appended as JSON
 * lines to a file when one is given), answers 204 as Loki does, and 400 to a body it cannot read.
 * GET /ready answers "ready"; GET /loki/api/v1/query_range?query={label="value",...} returns the
 * kept entries whose labels match (exact matches only), in Loki's response shape.
 * Plain HTTP by default; HTTPS when given a PKCS12 key store (the sink's URL is https).
 *
 * Run: java -cp <test classpath> stubs.loki.LokiCollectorKt [port] [entries.jsonl] [keystore.p12 password]
 * In a test: LokiCollector(port = 0).use { it.entries ... }
 */
package stubs.loki

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One pushed log line with the labels of its stream. */
data class LokiEntry(val labels: Map<String, String>, val timestampNs: String, val line: String)

class LokiCollector(
    port: Int = 0,
    host: String = "127.0.0.1",
    private val store: File? = null,
    keyStore: File? = null,
    keyStorePassword: String = "",
) : Closeable {
    val entries = CopyOnWriteArrayList<LokiEntry>()
    private val server: HttpServer = if (keyStore == null) {
        HttpServer.create(InetSocketAddress(host, port), 0)
    } else {
        HttpsServer.create(InetSocketAddress(host, port), 0).apply { httpsConfigurator = HttpsConfigurator(tls(keyStore, keyStorePassword)) }
    }
    val port: Int get() = server.address.port

    init {
        server.createContext("/loki/api/v1/push") { ex -> ex.use { push(it) } }
        server.createContext("/loki/api/v1/query_range") { ex -> ex.use { query(it) } }
        server.createContext("/ready") { ex -> ex.use { reply(it, 200, "ready") } }
        server.start()
    }

    private fun push(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, "POST only")
        val pushed = try {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject["streams"]!!.jsonArray.flatMap { s ->
                val labels = s.jsonObject["stream"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
                s.jsonObject["values"]!!.jsonArray.map { v ->
                    val (ts, line) = v.jsonArray.map { it.jsonPrimitive.content }
                    LokiEntry(labels, ts, line)
                }
            }
        } catch (e: Exception) {
            return reply(ex, 400, "cannot read push body: ${e.message}")
        }
        entries.addAll(pushed)
        store?.appendText(pushed.joinToString("") { e ->
            JsonObject(mapOf(
                "stream" to JsonObject(e.labels.mapValues { JsonPrimitive(it.value) }),
                "ts" to JsonPrimitive(e.timestampNs), "line" to JsonPrimitive(e.line),
            )).toString() + "\n"
        })
        reply(ex, 204, "")
    }

    private fun query(ex: HttpExchange) {
        val params = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val selector = Regex("""(\w+)\s*=\s*"([^"]*)"""").findAll(params["query"] ?: "{}")
            .associate { it.groupValues[1] to it.groupValues[2] }
        val result = entries.filter { e -> selector.all { (k, v) -> e.labels[k] == v } }.groupBy { it.labels }.map { (labels, list) ->
            JsonObject(mapOf(
                "stream" to JsonObject(labels.mapValues { JsonPrimitive(it.value) }),
                "values" to JsonArray(list.map { JsonArray(listOf(JsonPrimitive(it.timestampNs), JsonPrimitive(it.line))) }),
            ))
        }
        val body = JsonObject(mapOf("status" to JsonPrimitive("success"), "data" to JsonObject(mapOf(
            "resultType" to JsonPrimitive("streams"), "result" to JsonArray(result),
        ))))
        ex.responseHeaders.add("Content-Type", "application/json")
        reply(ex, 200, body.toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        fun tls(file: File, password: String): SSLContext {
            val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}

fun main(args: Array<String>) {
    val collector = LokiCollector(
        port = args.getOrNull(0)?.toInt() ?: 3100,
        store = args.getOrNull(1)?.let(::File),
        keyStore = args.getOrNull(2)?.let(::File),
        keyStorePassword = args.getOrNull(3) ?: "",
    )
    println("Loki stand-in listening on 127.0.0.1:${collector.port}")
    Thread.currentThread().join()
}
