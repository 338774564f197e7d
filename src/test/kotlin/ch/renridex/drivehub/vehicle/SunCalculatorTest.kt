package ch.renridex.drivehub.vehicle

import ch.renridex.drivehub.system.SunCalculator
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SunCalculator, which sun triggers rest on: the day asked for, as UTC instants, whatever the zone. */
class SunCalculatorTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    private fun assertNear(expectedIso: String, actual: Long?) =
        assertEquals(expectedIso, ms(expectedIso).toDouble(), (actual ?: 0L).toDouble(), 5 * 60_000.0)

    @Test
    fun sunriseAndSunsetOfTheGivenDay() {
        // Zurich, 21 June 2024: sunrise 05:30, sunset 21:26 local summer time.
        val zurich = SunCalculator.sunriseSunsetMillis(47.3769, 8.5417, TimeZone.getTimeZone("Europe/Zurich"), ms("2024-06-21T10:00:00Z"))
        assertNear("2024-06-21T03:30:00Z", zurich.first)
        assertNear("2024-06-21T19:26:00Z", zurich.second)
        // New York, 21 June 2024: sunrise 05:25, sunset 20:31 local (the sunset falls on the next UTC day).
        val newYork = SunCalculator.sunriseSunsetMillis(40.7128, -74.0060, TimeZone.getTimeZone("America/New_York"), ms("2024-06-21T16:00:00Z"))
        assertNear("2024-06-21T09:25:00Z", newYork.first)
        assertNear("2024-06-22T00:31:00Z", newYork.second)
        // Polar night in Longyearbyen: no sunrise, no sunset, and not counted as night.
        assertEquals(Pair(null, null), SunCalculator.sunriseSunsetMillis(78.22, 15.65, TimeZone.getTimeZone("UTC"), ms("2024-12-21T12:00:00Z")))
    }

    @Test
    fun isNightIsJudgedOnTheDayOfTheInstantAsked() {
        // A head unit in Zurich (isNight takes the day in the device's zone).
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"))
        try {
            // Zurich, 21 December 2024: sunrise 08:14, sunset 16:37 local winter time (UTC+1).
            assertTrue(SunCalculator.isNight(47.3769, 8.5417, ms("2024-12-21T17:00:00Z")))
            assertFalse(SunCalculator.isNight(47.3769, 8.5417, ms("2024-12-21T11:00:00Z")))
            assertTrue(SunCalculator.isNight(47.3769, 8.5417, ms("2024-12-21T06:30:00Z")))
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }
}
