/*
 * Checks weather and sun times against a local HTTP server and a shadowed geocoder. The first test
 * types a place into the settings view model, waits for the setting to be stored, forces a refresh
 * and reads the weather manager's state flows. The second test calls SunCalculator directly.
 * FixedHosts is installed once for the class, and each test routes it to the port of the server it
 * started; after every test that server is stopped and the settings are reset.
 */
package ch.renridex.drivehub.media

import android.location.Address
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.io
import ch.renridex.drivehub.media.MediaTestSupport.waitUntil
import ch.renridex.drivehub.system.SunCalculator
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.fixedhosts.FixedHosts
import stubs.weather.OpenMeteoStandIn
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** Weather for the device's place, and sunrise/sunset there. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderStandIn::class])
class WeatherTest {
    /**
     * Class-level hooks: install runs before the first test and restore after the last, so every
     * test in between sees the redirected host.
     */
    companion object {
        // api.open-meteo.com is fixed in the code: FixedHosts sends it to the stand-in here.
        @BeforeClass @JvmStatic fun redirect() = FixedHosts.install()
        @AfterClass @JvmStatic fun restore() = FixedHosts.restore()
    }

    /**
     * Held so that stop() can shut down whichever server the test started; it stays null in the
     * sun test, which the safe call tolerates.
     */
    private var weather: OpenMeteoStandIn? = null

    /**
     * Runs after every test, even a failing one, so a running server or the settings written here
     * do not reach later tests.
     */
    @After fun stop() {
        weather?.stop()
        MediaTestSupport.resetSettings()
    }

    @Test
    fun weatherOfTheManualLocationIsFetchedFromTheSettingsScreen() {
        // The server is stored in weather as soon as it starts, so stop() can close it even if a
        // later step throws.
        val service = OpenMeteoStandIn(tls = FixedHosts.serverContext).start().also { weather = it }
        // Routing comes after start(), because the port is only known once the server runs.
        FixedHosts.route("api.open-meteo.com", service.port)
        // Two readings are set, and the test expects the one at 46.95, 7.45 to be returned for the
        // geocoded Bern; the 47.37, 8.54 reading with 12.0 degrees must not be picked.
        service.setReading(46.95, 7.45, temperature = 21.5, weatherCode = 61)
        service.setReading(47.37, 8.54, temperature = 12.0, weatherCode = 0)
        // The geocoder answers "Bern" with these exact coordinates, and the request and the stored
        // location must carry them unrounded.
        GeocoderStandIn.place("Bern", Address(Locale.GERMANY).apply { latitude = 46.948; longitude = 7.4474; locality = "Bern" })

        // No GPS here (no Play services): the place typed into the weather settings is used.
        val vm = AppViewModelFactory(app).create(SettingsViewModel::class.java)
        vm.setWeatherManualLocation("Bern")
        // The refresh must not run before the DataStore holds "Bern", so the test waits for the
        // stored value before forcing it.
        waitUntil("the place saved") { io { app.container.settingsRepository.weatherManualLocation.first() } == "Bern" }
        vm.forceWeatherRefresh()

        // Allows up to 30 s, since the reading arrives only after geocoding and an HTTP round
        // trip.
        waitUntil("a weather reading", 30_000) { app.container.weatherManager.weather.value != null }
        val reading = app.container.weatherManager.weather.value!!
        assertEquals(21.5f, reading.temperature)
        // Weather code 61 must come back as the condition "Rain" and unchanged as iconCode.
        assertEquals("Rain", reading.condition)
        assertEquals(61, reading.iconCode)
        assertEquals("Bern", reading.city)
        assertEquals(46.948 to 7.4474, app.container.weatherManager.location.value)
        // The request must carry the geocoded coordinates; on failure the message lists every
        // request the server saw.
        assertTrue(service.requests.toString(), "latitude=46.948&longitude=7.4474&current_weather=true" in service.requests)

        // Changing the reading and forcing again shows that each refresh fetches anew: code 3 must
        // turn the condition into "Overcast".
        service.setReading(46.95, 7.45, temperature = 9.0, weatherCode = 3)
        vm.forceWeatherRefresh()
        waitUntil("an overcast reading", 30_000) { app.container.weatherManager.weather.value?.condition == "Overcast" }
    }

    @Test
    fun sunriseAndSunsetAreInstantsOfTheLocalDay() {
        val zurich = TimeZone.getTimeZone("Europe/Zurich")
        val midsummer = ZonedDateTime.parse("2026-06-21T12:00:00+02:00[Europe/Zurich]")
        // Noon local time picks which day is computed, and both results are epoch milliseconds;
        // the polar case below shows each one can be null.
        val (sunrise, sunset) = SunCalculator.sunriseSunsetMillis(46.948, 7.4474, zurich, midsummer.toInstant().toEpochMilli())
        // Bern on 21 June: sunrise 05:34, sunset 21:28 local time (CEST).
        assertNear(ZonedDateTime.parse("2026-06-21T05:34:00+02:00").toInstant().toEpochMilli(), sunrise!!)
        assertNear(ZonedDateTime.parse("2026-06-21T21:28:00+02:00").toInstant().toEpochMilli(), sunset!!)

        // Night is judged for the day asked about, not for today.
        assertTrue(SunCalculator.isNight(46.948, 7.4474, ZonedDateTime.parse("2026-12-21T23:00:00+01:00").toInstant().toEpochMilli()))
        assertFalse(SunCalculator.isNight(46.948, 7.4474, ZonedDateTime.parse("2026-12-21T12:00:00+01:00").toInstant().toEpochMilli()))
        // At 07:30 the winter day is still night at Bern, while the same hour in summer is day, so
        // isNight depends on the date of the instant it is given.
        assertTrue(SunCalculator.isNight(46.948, 7.4474, ZonedDateTime.parse("2026-12-21T07:30:00+01:00").toInstant().toEpochMilli()))
        assertFalse(SunCalculator.isNight(46.948, 7.4474, ZonedDateTime.parse("2026-06-21T07:30:00+02:00").toInstant().toEpochMilli()))
        // Polar day at 78° N in June: no sunrise, no sunset, never night.
        assertEquals(null to null, SunCalculator.sunriseSunsetMillis(78.2, 15.6, TimeZone.getTimeZone("UTC"), midsummer.toInstant().toEpochMilli()))
    }

    /**
     * Tolerance is 6 * 60_000 = 360000 ms either way; the message prints both instants in ISO form
     * so a miss shows its size.
     */
    private fun assertNear(expected: Long, actual: Long) =
        assertTrue("expected ${java.time.Instant.ofEpochMilli(expected)} within 6 min, was ${java.time.Instant.ofEpochMilli(actual)}", abs(expected - actual) <= 6 * 60_000)
}
