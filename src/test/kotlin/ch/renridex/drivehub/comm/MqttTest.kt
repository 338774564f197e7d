/*
 * Drives the car's MQTT side against a local broker that each test starts afresh. A watcher client
 * subscribed to car/<id>/# records every payload published under this car, and it also publishes
 * sync messages the way a phone would. Each test starts the car with startCarOnBroker and acts
 * through the container's repositories and sync manager. It then polls with waitUntil until the
 * expected messages or stored values appear. Teardown closes the car, the watcher and then the
 * broker, and calls forgetMqttManager, which the companion also calls before the first test.
 */
package ch.renridex.drivehub.comm

import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** MQTT live telemetry, sync push and sync receive, against a real broker on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MqttTest {
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val container get() = app.container
    /**
     * Topics are scoped by this id. For example, a nanoTime of 123456789012 gives "car89012", so
     * each test instance uses its own topics on the broker.
     */
    private val id = "car${System.nanoTime() % 100000}"
    private lateinit var broker: Mosquitto
    private lateinit var watcher: Watcher
    /**
     * Only tests that start a car set this; stop() closes it only when it is set.
     */
    private var car: Car? = null

    @Before fun startBroker() {
        broker = Mosquitto()
        // The '#' wildcard subscribes to every topic under this car: live telemetry, pushed sync
        // kinds and what the tests publish themselves.
        watcher = broker.client("car/$id/#")
    }

    /**
     * The isInitialized checks let teardown run even when startBroker threw before assigning, so
     * no second exception hides the first one.
     */
    @After fun stop() {
        car?.close()
        if (::watcher.isInitialized) watcher.close()
        if (::broker.isInitialized) broker.close()
        forgetMqttManager()
    }

    /**
     * For example, sync("layout") gives "car/car89012/sync/layout".
     */
    private fun sync(type: String) = "car/$id/sync/$type"
    /**
     * Adds a current "ts" and overwrites any existing one. The stale-message test shows that a
     * payload stamped ten minutes back is dropped.
     */
    private fun fresh(json: String) = JSONObject(json).put("ts", System.currentTimeMillis()).toString()

    @Test
    fun liveTelemetryReachesTheBroker() {
        // Set before the car starts, so its telemetry comes from the source named "test". The
        // assertion below relies on that source reporting an rpm of at least 1000 together with a
        // speed.
        runBlocking { container.settingsRepository.setObdDataSource("test") }
        car = startCarOnBroker(app, broker, id)
        // Allows 20 s, longer than the other waits. Live messages without an "rpm" field are
        // skipped, both here and by first() below.
        waitUntil("telemetry on car/$id/obd/live", 20_000) { watcher.on("car/$id/obd/live").any { JSONObject(it).has("rpm") } }
        val live = JSONObject(watcher.on("car/$id/obd/live").first { JSONObject(it).has("rpm") })
        assertTrue(live.toString(), live.getDouble("rpm") >= 1000.0 && live.has("speed"))
    }

    /** Every syncable kind goes out stamped and retained: a phone that connects later still gets it. */
    @Test
    fun syncPushPublishesEveryKindRetained() {
        car = startCarOnBroker(app, broker, id)
        // Waits for an active layout before pushing, because the layout payload is later checked
        // against that layout's name.
        waitUntil("an active layout") { runBlocking { container.launcherRepository.getActiveLayoutEntity() } != null }
        container.syncManager.pushAllSyncableData()
        val kinds = listOf("layout", "radio_stations", "tv_stations", "color_profiles", "settings")
        waitUntil("all kinds pushed") { kinds.all { watcher.on(sync(it)).isNotEmpty() } }

        // This client subscribes only after the push, so anything it receives must come from the
        // broker's retained copies. Receiving all five kinds proves each one was published
        // retained.
        broker.client("car/$id/sync/+").use { later ->
            waitUntil("retained copies for a later subscriber") { kinds.all { later.on(sync(it)).isNotEmpty() } }
            kinds.forEach { assertTrue(it, JSONObject(later.on(sync(it)).first()).getLong("ts") > 0) }
            val active = runBlocking { container.launcherRepository.getActiveLayoutEntity() }!!
            assertEquals(active.name, JSONObject(later.on(sync("layout")).first()).getString("layoutName"))
        }
    }

    /** A phone publishes each kind; the car applies them all, also when they arrive in one burst. */
    @Test
    fun syncReceiveAppliesEveryKind() {
        // Starts from LIGHT so that the DARK in the incoming settings is an observable change.
        runBlocking { container.settingsRepository.setLightMode("LIGHT") }
        car = startCarOnBroker(app, broker, id)
        // Built from the car's own export with only lightMode changed, so it passes the import's
        // structural check. The stale test shows that a settings payload without "version" is
        // rejected.
        val settings = JSONObject(runBlocking { container.settingsRepository.getExportData() }).put("lightMode", "DARK")
        val station = JSONObject().put("name", "Test FM").put("streamUrl", "http://127.0.0.1/fm")
        val colour = JSONObject().put("id", "c1").put("name", "Phone colours").put("labelColor", 1).put("valueColor", 2)
            .put("needleColor", 3).put("scaleColor", 4).put("peakHoldColor", 5)
        // The five kinds are published back to back with no wait in between; this is the burst
        // case.
        watcher.publish(sync("settings"), fresh(settings.toString()))
        watcher.publish(sync("layout"), fresh("""{"layoutName":"From phone","elements":[],"syncId":"s-$id","revision":2}"""))
        watcher.publish(sync("radio_stations"), fresh(JSONObject().put("stations", JSONArray().put(station)).toString()))
        // The TV station is parsed from a string copy of the radio station, so renaming it leaves
        // the radio payload's station untouched.
        watcher.publish(sync("tv_stations"), fresh(JSONObject().put("stations", JSONArray().put(JSONObject(station.toString()).put("name", "Test TV"))).toString()))
        watcher.publish(sync("color_profiles"), fresh(JSONObject().put("profiles", JSONArray().put(colour)).toString()))

        // Radio stations are read per country, so the car's current country is fetched once before
        // polling.
        val country = runBlocking { container.settingsRepository.radioCountry.first() }
        // Each list must equal exactly the one station sent. This holds only if the import leaves
        // no other stations in place.
        waitUntil("all kinds applied") {
            runBlocking {
                container.settingsRepository.lightMode.first() == "DARK" &&
                    container.launcherRepository.getActiveLayoutEntity()?.name == "From phone" &&
                    container.radioRepository.getStations(country).map { it.name } == listOf("Test FM") &&
                    container.tvRepository.getAllStations().map { it.name } == listOf("Test TV") &&
                    container.colorProfileRepository.getExportData().contains("Phone colours")
            }
        }
    }

    /** Stale, malformed and older-revision messages are dropped; the newer revision wins. */
    @Test
    fun syncReceiveDropsStaleMalformedAndOlderMessages() {
        runBlocking { container.settingsRepository.setLightMode("LIGHT") }
        car = startCarOnBroker(app, broker, id)
        // Cleared after the car starts, so logged() matches only lines caused by the messages
        // below.
        ShadowLog.clear()
        fun logged(text: String) = ShadowLog.getLogsForTag("SyncManager").any { it.msg.contains(text) }
        val dark = JSONObject(runBlocking { container.settingsRepository.getExportData() }).put("lightMode", "DARK")

        // put modifies dark itself. The copy made on the next publish therefore also carries this
        // old ts, which fresh() then replaces.
        watcher.publish(sync("settings"), dark.put("ts", System.currentTimeMillis() - 10 * 60_000).toString())
        waitUntil("stale message dropped") { logged("stale message") }
        watcher.publish(sync("settings"), fresh(JSONObject(dark.toString()).apply { remove("version") }.toString()))
        waitUntil("settings without version dropped") { logged("structural validation failed (type=settings)") }
        // Neither dropped message changed the setting.
        assertEquals("LIGHT", runBlocking { container.settingsRepository.lightMode.first() })

        watcher.publish(sync("layout"), fresh("""{"layoutName":"Rev 3","elements":[],"syncId":"s-$id","revision":3}"""))
        waitUntil("layout rev 3") { runBlocking { container.launcherRepository.getActiveLayoutEntity()?.name } == "Rev 3" }
        // Same syncId as revision 3 but a lower revision number, so the log reports "2 < 3" and
        // the layout stays "Rev 3".
        watcher.publish(sync("layout"), fresh("""{"layoutName":"Rev 2","elements":[],"syncId":"s-$id","revision":2}"""))
        waitUntil("older revision ignored") { logged("incoming older (2 < 3)") }
        assertEquals("Rev 3", runBlocking { container.launcherRepository.getActiveLayoutEntity()?.name })
    }

    companion object {
        @BeforeClass @JvmStatic fun freshMqtt() = forgetMqttManager()
    }
}
