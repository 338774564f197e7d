/*
 * Estimates sunrise and sunset as epoch milliseconds for a date and position, and uses them to
 * decide whether a moment is night. The local calendar date becomes a Julian day, which is shifted
 * to an approximate solar noon by longitude. The sun's declination at that noon and the hour angle
 * for the latitude then give a window that is symmetric around noon. When the hour angle has no
 * solution, both times are null and isNight reports false.
 */
package ch.renridex.drivehub.system

import java.util.Calendar
import java.util.TimeZone

object SunCalculator {

    fun sunriseSunsetMillis(
        latitude: Double,
        longitude: Double,
        timeZone: TimeZone = TimeZone.getDefault(),
        dateMillis: Long = System.currentTimeMillis()
    ): Pair<Long?, Long?> {
        val cal = Calendar.getInstance(timeZone)
        cal.timeInMillis = dateMillis

        // Calendar months are 0-based, which is why 1 is added.
        val jd = julianDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val jn = noonTime(jd, longitude)

        val latRad = Math.toRadians(latitude)
        val declination = solarDeclination(jn)
        val hAngle = hourAngle(latRad, declination)

        // No sunrise/sunset (polar day or night)
        if (hAngle.isNaN()) return Pair(null, null)

        // Here π radians maps to 12 hours, so an angle of π/2 gives 21,600,000 ms on each side of
        // noon.
        val hAngleMillis = (hAngle / Math.PI) * 12 * 3600 * 1000
        val sunrise = jn - hAngleMillis
        val sunset = jn + hAngleMillis

        return Pair(sunrise.toLong(), sunset.toLong())
    }

    fun isNight(latitude: Double, longitude: Double, atMillis: Long = System.currentTimeMillis()): Boolean {
        val (sunrise, sunset) = sunriseSunsetMillis(latitude, longitude, dateMillis = atMillis)
        // When there is no sunrise or sunset, the result is false even during polar night.
        return if (sunrise == null || sunset == null) false else atMillis < sunrise || atMillis > sunset
    }

    private fun julianDay(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        // January and February count as months 13 and 14 of the previous year for this formula.
        if (m <= 2) { y -= 1; m += 12 }
        val a = y / 100
        val b = 2 - a + a / 4
        return (365.25 * (y + 4716)).toInt() + (30.6001 * (m + 1)).toInt() + day + b - 1524.5
    }

    private fun noonTime(jd: Double, longitude: Double): Double {
        // The fraction of jd is 0.5, so nPrime starts at 12 hours, and each degree of longitude
        // moves it 4 minutes earlier, so longitude 15 gives 11:00 UTC.
        val n = jd - jd.toInt()
        val millisInDay = 24 * 3600 * 1000.0
        val nPrime = n * millisInDay - (longitude * 4 * 60 * 1000)
        // JD 2440587.5 is 1970-01-01T00:00Z, so this starts from the UTC midnight of the date.
        return (jd - 2440587.5) * millisInDay + nPrime
    }

    private fun solarDeclination(time: Double): Double {
        // Days relative to the J2000 epoch
        val days = time / 86400000.0 - 10957.5

        // The % operator keeps the sign for negative day counts, so the result is wrapped back
        // into 0 to 360.
        val gDegrees = (357.529 + 0.98560028 * days) % 360
        val g = radians(if (gDegrees < 0) gDegrees + 360 else gDegrees)

        val qDegrees = (280.459 + 0.98564736 * days) % 360
        val q = radians(if (qDegrees < 0) qDegrees + 360 else qDegrees)

        val c = Math.sin(g) * 1.915 + Math.sin(2 * g) * 0.020
        val l = q + radians(c)

        val e = radians(23.439 - 0.00000036 * days)
        return Math.asin(Math.sin(e) * Math.sin(l))
    }

    private fun hourAngle(lat: Double, declination: Double): Double {
        val cosH0 = (-0.01449 - Math.sin(lat) * Math.sin(declination)) / (Math.cos(lat) * Math.cos(declination))
        // A value outside -1 to 1 means the sun never crosses the threshold that day.
        if (cosH0 > 1 || cosH0 < -1) return Double.NaN
        return Math.acos(cosH0)
    }

    private fun radians(deg: Double): Double = deg * Math.PI / 180.0
}
