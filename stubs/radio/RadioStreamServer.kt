/*
 * RadioStreamServer: a small internet-radio server for runs and tests on this machine (127.0.0.1
 * only), so the app's radio, TV and video sources have a stream to play without leaving the machine.
 * Station URLs in the app (radio station streamUrl) point at http://127.0.0.1:<port>/<file>.
 *
 * What it does: GET /<name>.wav streams that PCM WAV file of the folder it is given as an endless
 * live stream: one WAV header with an open length (0xFFFFFFFF), then the file's samples over and
 * over. A client that sends `Icy-MetaData: 1` (ExoPlayer does) gets `icy-name`, `icy-metaint` and,
 * every icy-metaint bytes, a SHOUTcast metadata block `StreamTitle='<title>';` whose title is the
 * next line of <name>.titles (one "Artist - Title" per line, taken in turn), or the file name when
 * there is no such file. A name not in the folder gets 404. Every request path is kept in [requests].
 *
 * writeTone() writes a sine-tone WAV into the folder, for tests that need a file to serve.
 *
 * Start: java -cp <kotlin-stdlib + compiled stub> stubs.radio.RadioStreamServerKt <folder> [port, default 8097]
 */
package stubs.radio

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Answers over a plain socket, as SHOUTcast/Icecast servers do, with lower-case icy-* headers. */
class RadioStreamServer(private val folder: File, port: Int = 0, private val metaInt: Int = 8000) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    /** Request paths received, newest last. */
    val requests = CopyOnWriteArrayList<String>()

    val port: Int get() = server.localPort

    fun start(): RadioStreamServer = apply {
        thread(isDaemon = true, name = "radio-stream-accept") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "radio-stream") { client.use { runCatching { handle(it) } } }
            }
        }
    }

    fun stop() = server.close()

    private fun handle(socket: Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val requestLine = readLine(input) ?: return
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
        }
        val parts = requestLine.split(" ")
        val path = URLDecoder.decode(parts.getOrNull(1)?.substringBefore('?') ?: "/", "UTF-8")
        requests += path
        val name = path.trimStart('/')
        val file = File(folder, name)
        if (parts[0] != "GET" || name.isEmpty() || name.contains('/') || !file.isFile || !name.endsWith(".wav", ignoreCase = true)) {
            return status(out, "404 Not Found")
        }
        val wav = file.readBytes()
        val fmt = findChunk(wav, "fmt ") ?: return status(out, "415 Unsupported Media Type")
        val data = findChunk(wav, "data") ?: return status(out, "415 Unsupported Media Type")
        val titles = File(folder, file.nameWithoutExtension + ".titles").takeIf { it.isFile }
            ?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            .ifEmpty { listOf(file.nameWithoutExtension) }
        val icy = headers["icy-metadata"] == "1"
        out.write(buildString {
            append("HTTP/1.0 200 OK\r\n")
            append("content-type: audio/wav\r\n")
            append("icy-name: ${file.nameWithoutExtension}\r\n")
            if (icy) append("icy-metaint: $metaInt\r\n")
            append("\r\n")
        }.toByteArray())
        val body = if (icy) IcyOutput(out, metaInt, titles) else out
        // Header: RIFF/WAVE with the file's own fmt chunk and an open-ended data chunk.
        val header = ByteBuffer.allocate(12 + 8 + fmt.second + 8).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(-1).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(fmt.second).put(wav, fmt.first, fmt.second)
        header.put("data".toByteArray()).putInt(-1)
        body.write(header.array())
        while (true) body.write(wav, data.first, data.second)
    }

    private fun status(out: OutputStream, status: String) {
        out.write("HTTP/1.0 $status\r\ncontent-length: 0\r\n\r\n".toByteArray())
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }

    /** (offset of the chunk's body, its length) for the first chunk with this id. */
    private fun findChunk(wav: ByteArray, id: String): Pair<Int, Int>? {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        while (pos + 8 <= wav.size) {
            val chunkId = String(wav, pos, 4, Charsets.US_ASCII)
            val len = b.getInt(pos + 4)
            if (chunkId == id) return (pos + 8) to minOf(len, wav.size - pos - 8)
            pos += 8 + len + (len and 1)
        }
        return null
    }

    /** Puts a SHOUTcast metadata block after every [metaInt] bytes of audio, titles in turn. */
    private class IcyOutput(private val out: OutputStream, private val metaInt: Int, private val titles: List<String>) : OutputStream() {
        private var sinceMeta = 0
        private var next = 0

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var o = off
            var left = len
            while (left > 0) {
                val n = minOf(left, metaInt - sinceMeta)
                out.write(b, o, n)
                o += n; left -= n; sinceMeta += n
                if (sinceMeta == metaInt) {
                    val text = "StreamTitle='${titles[next % titles.size].replace("'", "`")}';".toByteArray()
                    next++
                    val blocks = (text.size + 15) / 16
                    out.write(blocks)
                    out.write(text.copyOf(blocks * 16))
                    sinceMeta = 0
                }
            }
        }

        override fun flush() = out.flush()
        override fun close() = out.close()
    }

    companion object {
        /** Writes [seconds] of a [hz] sine tone as 16-bit mono PCM WAV at [rate] samples/s. */
        fun writeTone(file: File, hz: Double = 440.0, seconds: Double = 1.0, rate: Int = 8000) {
            val n = (rate * seconds).toInt()
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
            b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) b.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 12000).toInt().toShort())
            file.writeBytes(b.array())
        }
    }
}

fun main(args: Array<String>) {
    val folder = File(args.getOrNull(0) ?: error("usage: RadioStreamServerKt <folder> [port]"))
    val server = RadioStreamServer(folder, args.getOrNull(1)?.toInt() ?: 8097).start()
    println("radio streams on http://127.0.0.1:${server.port}/<file>.wav from ${folder.absolutePath}")
}
