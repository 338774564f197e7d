/*
 * Drives an ELM327 OBD-II adapter over a Bluetooth Serial Port Profile socket. initialize()
 * connects, starts a background reader and sends the AT setup commands, and it must succeed before
 * any other call returns data. The reader splits incoming bytes at the '>' prompt and pushes each
 * reply into a conflated channel. Every public operation takes ioMutex and calls
 * sendCommandInternal, which clears stale replies, writes one command and waits for one reply. So
 * at most one command is in flight and each reply pairs with the command just sent.
 */
package ch.renridex.drivehub.obd.protocol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import ch.renridex.drivehub.obd.util.ObdLog
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ELM327 OBD-II protocol implementation.
 * Handles AT command initialization and adapter communication over Bluetooth.
 */
@SuppressLint("MissingPermission")
class ELM327Protocol(
    private val device: BluetoothDevice,
    private val preferredProtocol: String = "0" // "0" = Auto
) : OBDProtocol {

    /**
     * Set by initialize() and reset to null by disconnectInternal(); while outputStream is null
     * every command returns null.
     */
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Replies carry no tag, so this lock is what ties each reply to its command. Kotlin's Mutex is
     * not reentrant, so code already holding it must not call disconnect().
     */
    private val ioMutex = Mutex()
    /**
     * CONFLATED keeps only the newest reply, so the reader's send never suspends and an unread
     * reply is replaced by a later one.
     */
    private val responseChannel = Channel<String>(Channel.CONFLATED)
    private var readerJob: Job? = null
    /**
     * SupervisorJob keeps a failing reader or watchdog from cancelling the scope.
     */
    private val protocolScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override suspend fun initialize(): Boolean = ioMutex.withLock {
        withContext(Dispatchers.IO) {
            // Reading the name can throw SecurityException without Bluetooth permission; the name
            // is used only in the log line.
            val deviceName = try { device.name } catch (e: SecurityException) { null }
            val name = deviceName ?: "OBDII"
            try {
                ObdLog.d("Initializing ELM327 (Insecure) on $name [${device.address}]")
                
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                
                // If the timeout fires, withTimeout's exception is an Exception, so it reaches the
                // generic catch below and disconnects.
                withTimeout(12000) {
                    val s = socket
                    // connect() blocks and ignores cancellation; closing the socket aborts it.
                    val watchdog = protocolScope.launch { delay(12000); s?.close() }
                    // Cancelling the watchdog in finally stops it from closing a socket that
                    // connected in time.
                    try { s?.connect() } finally { watchdog.cancel() }
                }

                inputStream = socket?.inputStream
                outputStream = socket?.outputStream

                // The reader must run before the first command, because replies reach
                // sendCommandInternal only through the channel.
                startReaderLoop()

                // Wakeup sequence
                sendCommandInternal("ATZ")
                // The pause lets the adapter finish resetting; any late ATZ reply is cleared by
                // the next send.
                delay(800)
                // Echo, linefeeds, spaces and headers are turned off, and ATSP picks the protocol,
                // "0" meaning automatic. None of their replies are checked.
                sendCommandInternal("ATE0")
                sendCommandInternal("ATL0")
                sendCommandInternal("ATS0")
                sendCommandInternal("ATH0")
                sendCommandInternal("ATSP$preferredProtocol")
                
                // Only a real reply to 0100 counts as success: "4100BE3EB811" passes, while
                // "UNABLE TO CONNECT" or a timeout fails.
                val response = sendCommandInternal("0100")
                val ok = response != null && !isErrorResponse(response)
                ObdLog.d("ELM327 Init finished. Success: $ok")
                // disconnectInternal() is used because ioMutex is already held here.
                if (!ok) disconnectInternal()
                ok
            } catch (e: SecurityException) {
                ObdLog.e("ELM327 Init failed: Bluetooth permissions missing")
                disconnectInternal()
                false
            } catch (e: Exception) {
                ObdLog.e("ELM327 Init failed: ${e.message}")
                disconnectInternal()
                false
            }
        }
    }

    /**
     * Each byte becomes one char. A '>' flushes the trimmed buffer as one reply, so multi-line
     * replies keep their line breaks.
     */
    private fun startReaderLoop() {
        readerJob?.cancel()
        readerJob = protocolScope.launch {
            val input = inputStream ?: return@launch
            val sb = StringBuilder()
            try {
                while (isActive) {
                    // read() blocks and ignores cancellation; the loop ends only when a byte
                    // arrives, the stream hits end (-1) or closing the socket throws.
                    val byte = input.read()
                    if (byte == -1) break
                    val char = byte.toChar()
                    if (char == '>') {
                        val full = sb.toString().trim()
                        ObdLog.v("RX: $full")
                        responseChannel.send(full)
                        sb.setLength(0)
                    } else {
                        sb.append(char)
                    }
                }
            } catch (e: Exception) {
                ObdLog.v("Reader loop exception: ${e.message}")
            }
        }
    }

    override suspend fun readPid(pid: String): ByteArray? = ioMutex.withLock {
        val response = sendCommandInternal(pid) ?: return@withLock null
        if (isErrorResponse(response)) {
            ObdLog.v("PID $pid returned error: $response")
            return@withLock null
        }

        // Special handling for the voltage reading (ATRV)
        if (pid == "ATRV") {
            // Response usually "12.6V" or "12.6"
            val match = Regex("""(\d+\.\d+)""").find(response)
            // "12.6V" gives 12.6f and the bytes of "12.6". A reply with no decimal number, or a
            // value of zero, yields null.
            val volts = match?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
            return@withLock if (volts > 0) volts.toString().toByteArray() else null
        }

        // "41 0C 1A F8\r" becomes "410C1AF8".
        var clean = response.replace(" ", "").replace("\r", "").replace("\n", "").trim()
        if (clean.contains("SEARCHING...")) clean = clean.substringAfter("SEARCHING...")
        
        // Strip response header (e.g., 41 0C) or Service 43 response header
        if (clean.length < 4) return@withLock null
        
        // Response could be Mode 01 (41) or Mode 03 (43)
        val isValid = clean.startsWith("41") || clean.startsWith("43")
        if (!isValid) return@withLock null
        
        // Drops the first four hex chars, which for a 41 reply are the mode and PID bytes:
        // "410C1AF8" leaves "1AF8", then [0x1A, 0xF8].
        val data = clean.substring(4)
        if (data.isEmpty()) return@withLock null

        // Convert hex string to byte array
        return@withLock try {
            // An odd trailing nibble is dropped by length / 2; any non-hex pair throws and gives
            // null.
            ByteArray(data.length / 2) { data.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (ex: Exception) { null }
    }

    override suspend fun readDtcs(): List<String> = ioMutex.withLock {
        val response = sendCommandInternal("03") ?: return@withLock emptyList()
        if (isErrorResponse(response) || response.contains("NO DATA")) return@withLock emptyList()

        val dtcs = mutableListOf<String>()
        // Each line of a multi-message reply starts with the mode byte 43.
        for (line in response.replace(" ", "").split('\r', '\n')) {
            // Skips lines without the 43 mode byte, such as a "SEARCHING..." line.
            if (!line.startsWith("43")) continue
            val data = line.substring(2)
            // Each DTC is 4 hex chars. 
            for (i in 0 until data.length - 3 step 4) {
                val dtc = data.substring(i, i + 4)
                // "0000" is padding, not a code.
                if (dtc != "0000") {
                    dtcs.add(decodeDtc(dtc))
                }
            }
        }
        // Removes repeats, for example the same code from several lines, keeping first-seen order.
        dtcs.distinct()
    }

    /**
     * The first nibble's top two bits pick the letter and its low two bits give the first digit.
     * "0133" becomes "P0133" and "C123" becomes "U0123". A nibble is at most 15, so the else
     * branch is never taken.
     */
    private fun decodeDtc(hex: String): String {
        val firstByte = hex[0].toString().toInt(16)
        val type = when (firstByte shr 2) {
            0 -> "P"
            1 -> "C"
            2 -> "B"
            3 -> "U"
            else -> "U"
        }
        val code1 = (firstByte and 0x03).toString()
        return "$type$code1${hex.substring(1)}"
    }

    override suspend fun clearDtcs(): Boolean = ioMutex.withLock {
        // Any reply that is not an error counts as cleared; no reply gives false.
        val response = sendCommandInternal("04") ?: return@withLock false
        !isErrorResponse(response)
    }

    override suspend fun ping(): Boolean = ioMutex.withLock {
        val response = sendCommandInternal("AT")
        response?.contains("OK") == true
    }

    /**
     * Callers must hold ioMutex. Returns null if not connected, on a write failure, or if no reply
     * arrives within READ_TIMEOUT.
     */
    private suspend fun sendCommandInternal(command: String): String? {
        val outs = outputStream ?: return null
        return try {
            ObdLog.v("TX: $command")
            // Clear any pending
            while (responseChannel.tryReceive().isSuccess) {}
            
            outs.write("$command\r".toByteArray())
            outs.flush()
            withTimeoutOrNull(READ_TIMEOUT) {
                responseChannel.receive()
            }
        } catch (ex: Exception) {
            ObdLog.v("Send command failed ($command): ${ex.message}")
            null
        }
    }

    private fun isErrorResponse(response: String): Boolean {
        val upper = response.uppercase()
        return upper.contains("ERROR") ||
               upper.contains("UNABLE") ||
               upper.contains("STOPPED") ||
               upper.contains("NO DATA") ||
               upper.contains("CAN ERROR") ||
               upper.contains("?")
    }

    override suspend fun disconnect() {
        ioMutex.withLock {
            ObdLog.d("Disconnecting ELM327...")
            disconnectInternal()
        }
    }

    /**
     * Cancel alone cannot stop the blocking read; closing the streams and socket does. The fields
     * are nulled even if close throws.
     */
    private suspend fun disconnectInternal() {
        readerJob?.cancel()
        withContext(Dispatchers.IO) {
            try {
                inputStream?.close()
                outputStream?.close()
                socket?.close()
            } catch (_: Exception) {
            } finally {
                inputStream = null
                outputStream = null
                socket = null
            }
        }
    }

    /**
     * Reports only the socket's own state; a permission error reads as not connected.
     */
    override val isConnected: Boolean get() = try {
        socket?.isConnected == true
    } catch (_: SecurityException) {
        false
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Milliseconds to wait for one '>'-terminated reply.
         */
        private const val READ_TIMEOUT = 2500L
    }
}
