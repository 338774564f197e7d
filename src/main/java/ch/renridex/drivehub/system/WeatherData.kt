/*
 * One weather reading; lastUpdated holds epoch milliseconds at fetch.
 */
package ch.renridex.drivehub.system

data class WeatherData(
    val temperature: Float = 0f,
    val condition: String = "",
    val city: String = "",
    val iconCode: Int = 0,
    val lastUpdated: Long = 0
)
