/*
 * Plain stand-in for an ELM327 OBD-II Bluetooth adapter plugged into a car. Test support only: it is
 * not part of the program and replaces none of it. The program talks to it over the same RFCOMM socket
 * it opens on a device (BluetoothAdapter.getRemoteDevice(obdDeviceAddress)
 * .createInsecureRfcommSocketToServiceRecord(SPP)); under Robolectric that socket is a
 * ShadowBluetoothSocket whose pipes the stand-in serves.
 *
 * It answers the AT/OBD dialogue as an ELM327 v1.5 on an ISO 9141-2 car does: ATZ, ATE0/1, ATL0/1,
 * ATS0/1, ATH0/1, ATSP<n>, AT, ATRV, mode 01 (0100 and the PIDs 0104 0105 010B 010C 010D 0111 012F
 * 015C), 03 (stored DTCs, three per line, zero padded) and 04 (clear DTCs). Each reply ends with the
 * "\r\r>" prompt; anything else gets "?", as the adapter does. Values come from [Engine], whose
 * current state is stepped toward the targets a test sets, on every request, by the time elapsed;
 * the RPM reading of a running engine flickers by one count (0.25 rpm) between requests.
 *
 * Use: a test class adds @Config(shadows = [ShadowElm327Device::class]) and plugs an adapter in at the
 * address the program's setting obdDeviceAddress names: `Elm327StandIn("00:1D:A5:68:98:8B").plugIn()`.
 */
package stubs.elm327

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

class Elm327StandIn(val address: String) {

    /** The car behind the adapter. Targets are set by a test; current values follow them. */
    class Engine {
        @Volatile var targetRpm = 0f
        @Volatile var targetSpeedKmh = 0f
        @Volatile var throttlePct = 0f
        @Volatile var loadPct = 0f
        @Volatile var mapKpa = 101f
        @Volatile var coolantC = 20f
        @Volatile var oilC = 20f
        @Volatile var fuelPct = 50f
        @Volatile var batteryVolts = 12.6f
        val dtcs: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

        @Volatile var rpm = 0f; private set
        @Volatile var speedKmh = 0f; private set
        private var lastStepNs = 0L

        /** Moves rpm (6000 rpm/s) and speed (100 km/h/s) toward their targets by the elapsed time. */
        @Synchronized fun step() {
            val now = System.nanoTime()
            val dt = if (lastStepNs == 0L) 0f else (now - lastStepNs) / 1e9f
            lastStepNs = now
            rpm = approach(rpm, targetRpm, 6000f * dt)
            speedKmh = approach(speedKmh, targetSpeedKmh, 100f * dt)
        }

        /**
         * The RPM reading in quarter-rpm counts. A running engine never holds one count: the
         * reading flickers by one count (0.25 rpm) from request to request, as on a car.
         */
        @Synchronized fun rpmCounts(): Int {
            flicker = !flicker
            val counts = (rpm * 4).toInt()
            return (if (counts > 0 && flicker) counts + 1 else counts).coerceIn(0, 0xFFFF)
        }
        private var flicker = false

        private fun approach(v: Float, target: Float, maxStep: Float): Float =
            if (v < target) minOf(target, v + maxStep) else maxOf(target, v - maxStep)
    }

    val engine = Engine()

    /** Every command received, in order (without the trailing CR). */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    /** Number of RFCOMM connections the program opened to this adapter. */
    @Volatile var connections = 0; private set

    /** Connections the program has not closed yet. */
    val openConnections: Int get() = open.get()
    private val open = java.util.concurrent.atomic.AtomicInteger()

    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var protocol = "0"
    private var protocolFound = false

    fun plugIn(): Elm327StandIn = apply { adapters[address.uppercase()] = this }

    fun unplug() { adapters.remove(address.uppercase(), this) }

    /** Serves one RFCOMM connection on its own thread until the program closes its end. */
    internal fun serve(socket: ShadowBluetoothSocket) {
        connections++
        open.incrementAndGet()
        val fromProgram = socket.outputStreamSink
        val toProgram = socket.inputStreamFeeder
        Thread({ try { session(fromProgram, toProgram) } finally { open.decrementAndGet() } }, "elm327-stand-in-$address")
            .apply { isDaemon = true }.start()
    }

    private fun session(input: InputStream, output: OutputStream) {
        synchronized(this) { echo = true; linefeeds = false; spaces = true; protocol = "0"; protocolFound = false }
        val line = StringBuilder()
        var idleSince = 0L
        while (true) {
            val b = try {
                input.read()
            } catch (e: IOException) {
                // A pipe whose writing thread has ended reports "Pipe broken" until the program
                // writes again from a live thread; a closed pipe ends the session.
                if (e.message?.contains("closed") == true) return
                if (idleSince == 0L) idleSince = System.currentTimeMillis()
                if (System.currentTimeMillis() - idleSince > 60_000) return
                Thread.sleep(20)
                continue
            }
            idleSince = 0L
            if (b == -1) return
            val c = b.toChar()
            if (c == '\r') {
                val command = line.toString()
                line.setLength(0)
                val reply = try { answer(command) } catch (e: Exception) { "?" }
                try {
                    output.write(((if (echo) command + "\r" else "") + reply.replace("\r", eol()) + eol() + eol() + ">").toByteArray())
                    output.flush()
                } catch (e: IOException) {
                    return
                }
            } else if (c != '\n' && c != ' ') {
                line.append(c.uppercaseChar())
            }
        }
    }

    private fun eol() = if (linefeeds) "\r\n" else "\r"

    @Synchronized internal fun answer(raw: String): String {
        received.add(raw)
        engine.step()
        val cmd = raw.uppercase()
        if (cmd.startsWith("AT")) return answerAt(cmd.substring(2))
        if (cmd.isEmpty() || !cmd.all { it in "0123456789ABCDEF" } || cmd.length % 2 != 0) return "?"
        return when {
            cmd == "03" -> storedDtcs()
            cmd == "04" -> { engine.dtcs.clear(); "44" }
            cmd.startsWith("01") && cmd.length == 4 -> mode01(cmd.substring(2).toInt(16))
            else -> "NO DATA"
        }
    }

    private fun answerAt(at: String): String = when {
        at == "Z" -> { echo = true; linefeeds = false; spaces = true; protocol = "0"; protocolFound = false; "\rELM327 v1.5" }
        at == "I" -> "ELM327 v1.5"
        at == "" -> "OK"
        at == "E0" || at == "E1" -> { echo = at == "E1"; "OK" }
        at == "L0" || at == "L1" -> { linefeeds = at == "L1"; "OK" }
        at == "S0" || at == "S1" -> { spaces = at == "S1"; "OK" }
        at == "H0" || at == "H1" -> "OK"
        at.startsWith("SP") && at.length == 3 && at[2] in "0123456789ABC" -> { protocol = at.substring(2); protocolFound = false; "OK" }
        at == "DP" -> if (protocol == "0") "AUTO, ISO 9141-2" else "ISO 9141-2"
        at == "RV" -> String.format(java.util.Locale.US, "%.1fV", engine.batteryVolts)
        else -> "?"
    }

    private fun mode01(pid: Int): String {
        val data: IntArray = when (pid) {
            0x00 -> supported(0x00)
            0x20 -> supported(0x20)
            0x40 -> supported(0x40)
            0x04 -> intArrayOf(pct(engine.loadPct))
            0x05 -> intArrayOf(temp(engine.coolantC))
            0x0B -> intArrayOf(engine.mapKpa.toInt().coerceIn(0, 255))
            0x0C -> engine.rpmCounts().let { intArrayOf(it shr 8, it and 0xFF) }
            0x0D -> intArrayOf(engine.speedKmh.toInt().coerceIn(0, 255))
            0x11 -> intArrayOf(pct(engine.throttlePct))
            0x2F -> intArrayOf(pct(engine.fuelPct))
            0x5C -> intArrayOf(temp(engine.oilC))
            else -> return "NO DATA"
        }
        val bytes = intArrayOf(0x41, pid) + data
        val text = bytes.joinToString(if (spaces) " " else "") { String.format("%02X", it) }
        // With automatic protocol search the first request is preceded by the search notice.
        val searching = if (protocol == "0" && !protocolFound) "SEARCHING...\r" else ""
        protocolFound = true
        return searching + text
    }

    /** Mode 01 support bitmap for PIDs base+1 .. base+32 (bit 31 = base+1). */
    private fun supported(base: Int): IntArray {
        var bits = 0L
        for (pid in SUPPORTED) if (pid in (base + 1)..(base + 32)) bits = bits or (1L shl (32 - (pid - base)))
        return IntArray(4) { ((bits shr (24 - 8 * it)) and 0xFF).toInt() }
    }

    /** "P0133" → "0133": the letter and first digit share the first nibble (P=0, C=1, B=2, U=3). */
    private fun storedDtcs(): String {
        val codes = engine.dtcs.toList()
        if (codes.isEmpty()) return "NO DATA"
        val hex = codes.map { code ->
            val letter = "PCBU".indexOf(code[0].uppercaseChar())
            Integer.toHexString((letter shl 2) or (code[1] - '0')).uppercase() + code.substring(2, 5)
        }
        // Three codes per line, each line "43" and zero padded, as on ISO 9141-2.
        return hex.chunked(3).joinToString("\r") { line ->
            val groups = (line + List(3 - line.size) { "0000" }).flatMap { listOf(it.substring(0, 2), it.substring(2)) }
            (listOf("43") + groups).joinToString(if (spaces) " " else "")
        }
    }

    private fun pct(v: Float) = (v * 255f / 100f).toInt().coerceIn(0, 255)
    private fun temp(c: Float) = (c + 40f).toInt().coerceIn(0, 255)

    companion object {
        private val SUPPORTED = listOf(0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x11, 0x20, 0x2F, 0x40, 0x5C)
        private val adapters = ConcurrentHashMap<String, Elm327StandIn>()

        internal fun at(address: String): Elm327StandIn? = adapters[address.uppercase()]

        fun unplugAll() = adapters.clear()
    }
}

/**
 * Robolectric's BluetoothDevice with the insecure RFCOMM socket the program opens: if an
 * [Elm327StandIn] is plugged in at the device's address it serves the socket's pipes; otherwise
 * connecting fails as with no adapter in range.
 */
@Implements(BluetoothDevice::class)
class ShadowElm327Device : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(@Suppress("UNUSED_PARAMETER") uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val adapter = Elm327StandIn.at(device.address)
        if (adapter != null) adapter.serve(shadow)
        else {
            // Robolectric's socket throws the given exception from connect() once it is closed.
            shadow.setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            socket.close()
        }
        return socket
    }
}
