package ch.renridex.drivehub.comm

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.obd.util.ObdLog
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The session log (LogManager) counts only while logging is on, its stats show on the
 * diagnostics screen and Clear resets them; with logging on, queued entries are pushed to the log
 * collector. The collector's address is fixed in LokiLogSink (no setting), so here every request
 * for it is routed to a local catcher (see [LokiCatcher]) and never leaves this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LoggingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val logs get() = app.container.logManager

    @After fun loggingOff() {
        // The settings store outlives this test in the JVM; the sink's flush loop would too.
        runBlocking {
            app.container.settingsRepository.setLoggingEnabled(false)
            app.container.settingsRepository.setVerboseLogging(false)
        }
        app.container.applicationScope.cancel()
    }

    /** n CAN broadcasts (each logs), handled once the state shows the last rpm. */
    private fun canBroadcasts(n: Int, from: Int) {
        repeat(n) { app.sendBroadcast(Intent("android.car.action.CANBUS_RPM").putExtra("canbus_rpm", from + it)) }
        waitUntil("broadcasts handled") { app.container.canbusManager.state.value.rpm == from + n - 1 }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sessionLogStatsShowOnTheDiagnosticsScreenAndClearResetsThem() {
        runBlocking { app.container.settingsRepository.setLoggingEnabled(false) }
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            app.sendBroadcast(Intent("ch.renridex.drivehub.OPEN_SCREEN").setPackage(app.packageName).putExtra("route", "settings_diagnostics"))
            waitUntil("diagnostics screen") { shows("Enable Logging") }
            val off = logs.totalLogged.value
            canBroadcasts(3, from = 1000)
            assertEquals("nothing is logged while logging is off", off, logs.totalLogged.value)

            compose.onNodeWithText("Enable Logging").performClick()
            waitUntil("stats card") { shows("Log Statistics") }
            // The log manager gets the setting in the background: a probe entry tells when it logs.
            waitUntil("logging on") { ObdLog.i("on?"); logs.totalLogged.value > off }
            val on = logs.totalLogged.value
            canBroadcasts(3, from = 2000)
            waitUntil("entries counted and queued") { logs.totalLogged.value >= on + 3 && !shows("Logged: 0") && !shows("Queued: 0") }

            compose.onNodeWithText("Clear").performClick()
            waitUntil("stats cleared") { shows("Logged: 0") }
            compose.onNodeWithText("Enable Logging").performClick()
            waitUntil("stats card gone") { !shows("Log Statistics") }
            waitUntil("logging off") { val n = logs.totalLogged.value; ObdLog.i("off?"); logs.totalLogged.value == n }
            val before = logs.totalLogged.value
            canBroadcasts(3, from = 3000)
            assertEquals("nothing is logged once logging is off again", before, logs.totalLogged.value)
        }
    }

    @Test
    fun verboseEntriesNeedTheVerboseSwitch() {
        runBlocking { app.container.settingsRepository.setLoggingEnabled(true) }
        waitUntil("logging on") { ObdLog.i("on?"); logs.totalLogged.value > 0 }
        val before = logs.totalLogged.value
        ObdLog.v("verbose detail")
        assertEquals(before, logs.totalLogged.value)
        runBlocking { app.container.settingsRepository.setVerboseLogging(true) }
        waitUntil("verbose entry counted") { val n = logs.totalLogged.value; ObdLog.v("verbose detail"); logs.totalLogged.value == n + 1 }
    }

    /** 50 queued entries start an upload at once; nothing is uploaded while logging is off. */
    @Test
    fun queuedEntriesArePushedToTheCollectorOnlyWhileLoggingIsOn() {
        runBlocking { app.container.settingsRepository.setLoggingEnabled(false) }
        LokiCatcher.requests.clear()
        canBroadcasts(60, from = 1000)
        Thread.sleep(500)
        assertTrue(LokiCatcher.requests.toString(), LokiCatcher.requests.isEmpty())

        runBlocking { app.container.settingsRepository.setLoggingEnabled(true) }
        waitUntil("logging on") { ObdLog.i("on?"); logs.totalLogged.value > 0 }
        canBroadcasts(60, from = 2000)
        waitUntil("upload to the collector") { LokiCatcher.requests.isNotEmpty() }
        assertEquals("CONNECT loki.logs.example:443 HTTP/1.1", LokiCatcher.requests.first())
    }

    companion object {
        private var previous: ProxySelector? = null

        /** Set before the program (and its log sink's HTTP client) is built for each test. */
        @BeforeClass @JvmStatic fun routeTheCollectorHere() {
            LokiCatcher.start()
            previous = ProxySelector.getDefault()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> =
                    if (uri.host == "loki.logs.example") listOf(Proxy(Proxy.Type.HTTP, LokiCatcher.address))
                    else previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
            })
        }

        @AfterClass @JvmStatic fun restore() {
            ProxySelector.setDefault(previous)
        }
    }
}

/**
 * A local HTTP proxy endpoint that only records what is asked of it and refuses it: the fixed log
 * collector host is routed here, so no request for it leaves this machine.
 */
object LokiCatcher {
    val requests = CopyOnWriteArrayList<String>()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort)
    private var started = false

    @Synchronized fun start() {
        if (started) return
        started = true
        thread(isDaemon = true, name = "loki-catcher") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    it.getInputStream().bufferedReader().readLine()?.let { line -> requests += line }
                    it.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }
    }
}
