/*
 * Keeps the latest weather and location in two observable flows. refreshWeather finds coordinates
 * first from the last known and then a fresh device fix, otherwise by geocoding the manual
 * location from settings, then looks up a city name, publishes the location, fetches current
 * weather from Open-Meteo and parses it into WeatherData. startAutoUpdate repeats that refresh on
 * the class's own IO scope, and a mutex makes a manual refresh and the loop run one at a time.
 * Each failing step is logged and leaves the previous weather value in place.
 */
package ch.renridex.drivehub.system

import android.content.Context
import android.location.Geocoder
import ch.renridex.drivehub.data.settings.SettingsRepository
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.URL
import java.util.Locale

class WeatherManager(
    private val context: Context,
    private val logManager: LogManager? = null,
    private val settingsRepository: SettingsRepository
) {
    /**
     * Stays null until the first successful fetch; startAutoUpdate uses that null to pick its
     * shorter retry delay.
     */
    private val _weather = MutableStateFlow<WeatherData?>(null)
    val weather: StateFlow<WeatherData?> = _weather.asStateFlow()
    
    private val _location = MutableStateFlow<Pair<Double, Double>?>(null)
    val location: StateFlow<Pair<Double, Double>?> = _location.asStateFlow()

    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * SupervisorJob keeps one failed child, such as a geocoder or network async, from cancelling
     * the sibling update loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var updateJob: Job? = null
    /**
     * Guards the whole refresh, including locationCache, which only refreshWeather touches.
     */
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()
    
    // Geocoding results keyed by manual location name
    private val locationCache = mutableMapOf<String, Pair<Double, Double>>()

    /**
     * Cancels any earlier loop first, so repeated calls leave one loop running.
     */
    fun startAutoUpdate(intervalMinutes: Int = 30) {
        updateJob?.cancel()
        updateJob = scope.launch {
            while (isActive) {
                refreshWeather()
                // Retries after 300_000 ms, five minutes, while no weather exists; otherwise waits
                // intervalMinutes converted to milliseconds, e.g. 30 gives 1_800_000.
                delay(if (_weather.value == null) 300_000 else intervalMinutes * 60 * 1000L)
            }
        }
    }

    /**
     * Returns Unit in every case; results appear only through the two flows.
     */
    suspend fun refreshWeather() = withContext(Dispatchers.IO) {
        // The lock is taken outside the try so the finally block unlocks only a mutex this call
        // actually holds.
        refreshMutex.lock()
        try {
            try {
                logManager?.service("Refreshing weather")
                
                var lat: Double? = null
                var lon: Double? = null
                var cityName = "Unknown"

                // 1. Try GPS
                try {
                    // The last known fix can be null, and await also yields null on task failure,
                    // which leaves lat and lon null.
                    val lastLoc = locationClient.lastLocation.await()
                    lat = lastLoc?.latitude
                    lon = lastLoc?.longitude

                    // A fresh high-accuracy fix gets at most 5 s; on timeout or null the last
                    // known coordinates stay.
                    val currentLoc = withTimeoutOrNull(5000) { 
                        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await() 
                    }
                    if (currentLoc != null) {
                        lat = currentLoc.latitude
                        lon = currentLoc.longitude
                    }
                } catch (e: Exception) {
                    logManager?.service("GPS failed", "WARN", mapOf("error" to (e.message ?: "unknown")))
                }

                // 2. Fallback to Manual Location (if GPS failed)
                if (lat == null || lon == null) {
                    // Reads the current setting once; an empty or null value skips straight to the
                    // no-location check.
                    val manual = settingsRepository.weatherManualLocation.first()
                    if (!manual.isNullOrEmpty()) {
                        // A cache hit reuses earlier coordinates and names the city after the
                        // manual text itself.
                        val cached = locationCache[manual]
                        if (cached != null) {
                            lat = cached.first
                            lon = cached.second
                            cityName = manual
                        } else {
                            try {
                                val geocoder = Geocoder(context, Locale.getDefault())
                                @Suppress("DEPRECATION")
                                val results = withTimeoutOrNull(8000) {
                                    // The blocking lookup runs in a separate async so the 8 s
                                    // timeout can stop waiting; the timeout ends the wait, not the
                                    // lookup.
                                    scope.async { geocoder.getFromLocationName(manual, 1) }.await()
                                }
                                val addr = results?.firstOrNull()
                                if (addr != null) {
                                    lat = addr.latitude
                                    lon = addr.longitude
                                    cityName = addr.locality ?: manual
                                    // Only successful lookups are cached, so a failed name is
                                    // looked up again on the next refresh.
                                    locationCache[manual] = Pair(lat!!, lon!!)
                                }
                            } catch (e: Exception) {
                                logManager?.service("Geocoder failed", "WARN", mapOf("error" to (e.message ?: "unknown")))
                            }
                        }
                    }
                }

                // 3. Reverse Geocode if using GPS
                if (lat != null && lon != null && cityName == "Unknown") {
                    // Runs only while cityName is still the "Unknown" sentinel, which means the
                    // coordinates came from the device fix.
                    try {
                        val geocoder = Geocoder(context, Locale.getDefault())
                        @Suppress("DEPRECATION")
                        val addresses = withTimeoutOrNull(3000) {
                            val qLat = lat!!
                            val qLon = lon!!
                            scope.async { geocoder.getFromLocation(qLat, qLon, 1) }.await()
                        }
                        // A timeout, an empty result or a missing locality all fall back to
                        // "Current Location".
                        cityName = addresses?.firstOrNull()?.locality ?: "Current Location"
                    } catch (e: Exception) {
                        cityName = "Current Location"
                    }
                }

                // With no coordinates the refresh ends here and neither flow changes.
                if (lat == null || lon == null) {
                    logManager?.service("No location available", "VERB")
                    return@withContext
                }

                // The location is published before the fetch, so it can update even when the
                // weather fetch fails.
                _location.value = Pair(lat, lon)

                // 4. Fetch Weather
                val url = URL("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current_weather=true")

                // The outer 10 s timeout bounds the whole request, while the connection's own 10 s
                // connect and read timeouts bound each phase; a timeout or exception gives null
                // and skips parsing.
                val response = try {
                    withTimeoutOrNull(10000) { 
                        scope.async {
                            val conn = url.openConnection()
                            conn.connectTimeout = 10000
                            conn.readTimeout = 10000
                            conn.getInputStream().bufferedReader().use { it.readText() }
                        }.await()
                    }
                } catch (e: Exception) {
                    logManager?.network("Weather fetch failed", "ERROR", mapOf("error" to (e.message ?: "unknown")))
                    null
                }

                if (response != null) {
                    try {
                        // Expects a current_weather object holding temperature and weathercode; a
                        // missing key throws, is caught below and leaves the old weather value.
                        val json = JSONObject(response).getJSONObject("current_weather")
                        val temp = json.getDouble("temperature").toFloat()
                        val weatherCode = json.getInt("weathercode")
                        
                        logManager?.service("Weather updated", data = mapOf("temp" to temp.toString(), "city" to cityName, "code" to weatherCode.toString()))
                        
                        // Builds a new snapshot stamped with the current time; the raw code is
                        // kept as iconCode next to its description.
                        _weather.value = WeatherData(
                            temperature = temp,
                            condition = getWeatherDescription(weatherCode),
                            city = cityName,
                            iconCode = weatherCode,
                            lastUpdated = System.currentTimeMillis()
                        )
                    } catch (e: Exception) {
                        logManager?.service("Critical weather error", "ERROR", mapOf("error" to (e.message ?: "unknown")))
                    }
                }
            } catch (e: Exception) {
                // Catches anything the inner steps did not, so one refresh failure never ends the
                // startAutoUpdate loop.
                logManager?.service("Critical weather error", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            }
        } finally {
            refreshMutex.unlock()
        }
    }

    /**
     * Groups numeric weather codes into short descriptions, e.g. 63 or 81 give "Rain"; any code
     * not listed gives "Unknown".
     */
    private fun getWeatherDescription(code: Int): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55, 56, 57 -> "Drizzle"
        61, 63, 65, 66, 67, 80, 81, 82 -> "Rain"
        71, 73, 75, 77, 85, 86 -> "Snow"
        95, 96, 99 -> "Thunderstorm"
        else -> "Unknown"
    }
}
