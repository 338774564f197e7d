/*
 * OpenMeteoStandIn: a plain stand-in for the Open-Meteo forecast service, for runs and tests on
 * this machine (127.0.0.1 only). It knows only the weather it is told: setReading(lat, lon, ...)
 * places a reading; a request gets the reading placed nearest to the coordinates it asks for.
 *
 * Written from the app's client (system/WeatherManager.kt), it serves the one endpoint called:
 *   GET /v1/forecast?latitude=..&longitude=..&current_weather=true
 *     200 {latitude, longitude, current_weather: {time, temperature, windspeed, weathercode}}
 *         (current_weather only when asked for); 400 {error: true, reason} without valid coordinates;
 *     404 when no reading is placed. Every request's query is kept in [requests].
 * The app calls the fixed https://api.open-meteo.com: serve https with
 * tls = FixedHosts.serverContext and route api.open-meteo.com to this port in
 * stubs/fixedhosts/FixedHosts.kt.
 *
 * Start: java -cp <kotlin-stdlib + compiled stub> stubs.weather.OpenMeteoStandInKt [port, default 8098] [lat,lon,temp,code ...]
 */
package stubs.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class OpenMeteoStandIn(port: Int = 0, tls: SSLContext? = null) {
    private class Reading(val lat: Double, val lon: Double, val temperature: Double, val weatherCode: Int, val windSpeed: Double)

    private val server: HttpServer = InetSocketAddress(InetAddress.getLoopbackAddress(), port).let { address ->
        if (tls != null) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
        else HttpServer.create(address, 0)
    }
    private val readings = CopyOnWriteArrayList<Reading>()

    /** Query strings received (decoded), newest last. */
    val requests = CopyOnWriteArrayList<String>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): OpenMeteoStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    /** The weather at [lat]/[lon] from now on (WMO weather code, °C, km/h). */
    fun setReading(lat: Double, lon: Double, temperature: Double, weatherCode: Int, windSpeed: Double = 0.0) {
        readings.removeIf { it.lat == lat && it.lon == lon }
        readings += Reading(lat, lon, temperature, weatherCode, windSpeed)
    }

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestURI.rawQuery.orEmpty()
        requests += URLDecoder.decode(raw, "UTF-8")
        val q = raw.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        if (ex.requestURI.path != "/v1/forecast") return send(ex, 404, "{\"error\":true,\"reason\":\"Not Found\"}")
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return send(ex, 400, "{\"error\":true,\"reason\":\"Latitude and longitude must be given as numbers in range\"}")
        }
        val r = readings.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
            ?: return send(ex, 404, "{\"error\":true,\"reason\":\"No weather known\"}")
        val body = buildString {
            append(String.format(Locale.ROOT, "{\"latitude\":%.4f,\"longitude\":%.4f", lat, lon))
            if (q["current_weather"] == "true") {
                val time = LocalDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
                append(String.format(Locale.ROOT,
                    ",\"current_weather\":{\"time\":\"%s\",\"temperature\":%.1f,\"windspeed\":%.1f,\"weathercode\":%d}",
                    time, r.temperature, r.windSpeed, r.weatherCode))
            }
            append("}")
        }
        send(ex, 200, body)
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = OpenMeteoStandIn(args.getOrNull(0)?.toInt() ?: 8098)
    args.drop(1).forEach { a ->
        val (lat, lon, temp, code) = a.split(",")
        server.setReading(lat.toDouble(), lon.toDouble(), temp.toDouble(), code.toInt())
    }
    server.start()
    println("Open-Meteo stand-in on http://127.0.0.1:${server.port}/v1/forecast")
}
