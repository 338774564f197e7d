package ch.renridex.drivehub.comm

import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper and the wall clock until [done] holds (the program mixes Main and IO work). */
fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/**
 * Debian's mosquitto broker on a free loopback port, with a password file (no anonymous access).
 * Stopped by close().
 */
class Mosquitto : Closeable {
    val user = "car"
    val password = "s3cret-${System.nanoTime()}"
    val port: Int = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    private val dir: File = Files.createTempDirectory("mosquitto").toFile()
    private val process: Process

    init {
        val passwd = File(dir, "passwd")
        val bin = listOf("/usr/bin/mosquitto_passwd", "/usr/sbin/mosquitto_passwd").first { File(it).exists() }
        check(ProcessBuilder(bin, "-b", "-c", passwd.path, user, password).inheritIO().start().waitFor() == 0)
        // Run as root, mosquitto drops to its own user: it must be able to read the folder.
        dir.setReadable(true, false); dir.setExecutable(true, false); passwd.setReadable(true, false)
        val conf = File(dir, "mosquitto.conf")
        conf.writeText("listener $port 127.0.0.1\npassword_file ${passwd.path}\nallow_anonymous false\npersistence false\nlog_type all\n")
        val exe = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").first { File(it).exists() }
        process = ProcessBuilder(exe, "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "mosquitto.log")).start()
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val up = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
            if (up) break
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start: " + File(dir, "mosquitto.log").readText() }
            Thread.sleep(50)
        }
    }

    /** A Paho client of the test's own (the other side of the car's MQTT link) that keeps what it receives. */
    fun client(vararg topics: String): Watcher = Watcher(this, topics.toList())

    override fun close() {
        if (System.getenv("MQTT_DEBUG") != null) println(File(dir, "mosquitto.log").readText())
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}

class Watcher(broker: Mosquitto, topics: List<String>) : Closeable {
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    val client = MqttClient("tcp://127.0.0.1:${broker.port}", "watcher-${System.nanoTime()}", MemoryPersistence())

    init {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}
            override fun messageArrived(topic: String, message: MqttMessage) { received += topic to String(message.payload) }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        client.connect(MqttConnectOptions().apply {
            userName = broker.user
            password = broker.password.toCharArray()
            isCleanSession = true
        })
        topics.forEach { client.subscribe(it, 1) }
    }

    fun on(topic: String): List<String> = received.filter { it.first == topic }.map { it.second }

    fun publish(topic: String, payload: String, retained: Boolean = false) =
        client.publish(topic, payload.toByteArray(), 1, retained)

    override fun close() {
        runCatching { client.disconnect() }
        client.close()
    }
}

/**
 * Points the car at [broker] through its settings (MQTT enable is Pro-gated in the UI; the settings
 * store is written directly here) and starts the program. Returns once the car is connected.
 */
fun startCarOnBroker(app: ch.renridex.drivehub.DriveHubApplication, broker: Mosquitto, vehicleId: String): Car {
    val settings = app.container.settingsRepository
    kotlinx.coroutines.runBlocking {
        settings.setMqttHost("127.0.0.1")
        settings.setMqttPort(broker.port.toString())
        settings.setMqttUsername(broker.user)
        settings.setMqttPassword(broker.password)
        settings.setMqttAllowInsecure(true)
        settings.setMqttVehicleId(vehicleId)
        settings.setMqttEnabled(true)
    }
    return startCar(app).also { waitUntil("car connected to the broker") { app.container.mqttManager.isConnected } }
}

/** Starts the program: MainActivity with every permission, which starts OBDService (the part that connects MQTT). */
fun startCar(app: ch.renridex.drivehub.DriveHubApplication): Car {
    ch.renridex.drivehub.StartProgram.grantAll(app)
    val scenario = androidx.test.core.app.ActivityScenario.launch(ch.renridex.drivehub.MainActivity::class.java)
    var started: android.content.Intent? = null
    waitUntil("MainActivity starts OBDService") {
        started = started ?: shadowOf(app).nextStartedService
        started?.component?.className == ch.renridex.drivehub.obd.OBDService::class.java.name
    }
    val service = org.robolectric.Robolectric.buildService(ch.renridex.drivehub.obd.OBDService::class.java, started).create().startCommand(0, 1)
    return Car(app, scenario, service)
}

class Car(
    private val app: ch.renridex.drivehub.DriveHubApplication,
    private val scenario: androidx.test.core.app.ActivityScenario<ch.renridex.drivehub.MainActivity>,
    private val service: org.robolectric.android.controller.ServiceController<ch.renridex.drivehub.obd.OBDService>,
) : Closeable {
    override fun close() {
        // The settings store outlives this test in the JVM: leave MQTT off for the tests after.
        kotlinx.coroutines.runBlocking { app.container.settingsRepository.setMqttEnabled(false) }
        service.destroy()
        scenario.close()
        waitUntil("car disconnected") { !app.container.mqttManager.isConnected }
    }
}

/**
 * MqttManager is a process-wide singleton. In this JVM earlier tests' programs (their SyncManagers)
 * would still listen on it and import what this test's car receives, so each MQTT test starts its
 * program with a fresh one: call from @BeforeClass and @After (test isolation only).
 */
fun forgetMqttManager() {
    val field = ch.renridex.drivehub.obd.mqtt.MqttManager::class.java.getDeclaredField("INSTANCE")
    field.isAccessible = true
    field.set(null, null)
}
