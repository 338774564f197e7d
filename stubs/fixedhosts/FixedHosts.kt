/*
 * FixedHosts: sends the app's requests for hosts that the code names as fixed https URLs
 * (lrclib.net in data/repository/LyricsRepository.kt, plex.tv in media/plex/PlexRepository.kt,
 * api.open-meteo.com in system/WeatherManager.kt, loki.logs.example in system/LokiLogSink.kt) to
 * replacements on this machine, with JVM settings only; the app is not changed.
 *
 * How: a small HTTP proxy on 127.0.0.1 answers `CONNECT <host>:443` by joining the connection to
 * the local https replacement registered for that host (route(host, port)); any other host, and
 * any plain http request through it, gets 403, so nothing leaves this machine. The replacements
 * serve https with a certificate for those host names, made here once with the JDK's keytool.
 * install() sets the JVM settings (restore() takes them back):
 *   https.proxyHost / https.proxyPort / http.proxyHost / http.proxyPort -> this proxy
 *     (read on every request by the JVM's default ProxySelector, which OkHttp and
 *     HttpURLConnection use; http.nonProxyHosts keeps localhost and 127.* direct, so servers
 *     named by a setting such as plexServerUrl = http://127.0.0.1:<port> are reached directly)
 *   javax.net.ssl.trustStore(+Type, Password) -> a trust store holding only that certificate
 *     (read when an OkHttpClient is built, i.e. when the app's container is built: install()
 *     must run before the Application is created, e.g. in a test's @BeforeClass)
 *   HttpsURLConnection's default socket factory -> one trusting that certificate (URL.readText).
 * serverContext and clientContext are made from the TLS provider first in line when first used:
 * under Robolectric, use them inside the test (where Conscrypt leads), not in @BeforeClass.
 *
 * Start on its own (prints the proxy port and the trust store):
 *   java -cp <kotlin-stdlib + compiled stub> stubs.fixedhosts.FixedHostsKt host=port ...
 */
package stubs.fixedhosts

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

object FixedHosts {
    /** The fixed hosts the app's code names; the certificate covers all of them. */
    val HOSTS = listOf("lrclib.net", "plex.tv", "api.open-meteo.com", "loki.logs.example")
    private const val PASSWORD = "drivehub-stub"

    private val routes = ConcurrentHashMap<String, Int>()
    private var proxy: ServerSocket? = null
    private val saved = mutableMapOf<String, String?>()
    private var savedFactory: SSLSocketFactory? = null

    /** keystore.p12 (key + certificate, for the servers) and truststore.p12 (certificate only). */
    private val files: Pair<File, File> by lazy { makeCertificate() }

    /** An SSLContext for a replacement server: it presents the certificate for [HOSTS]. */
    val serverContext: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12").apply { files.first.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * An SSLContext trusting only the replacements' certificate. Made at first use, from the TLS
     * provider first in line then (under Robolectric that is Conscrypt, which the JDK's own TLS
     * cannot run beside).
     */
    val clientContext: SSLContext by lazy {
        val ts = KeyStore.getInstance("PKCS12").apply { files.second.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ts) }
        SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    /** HttpsURLConnection's socket factory while installed: [clientContext]'s, made at first use. */
    private object ClientSocketFactory : SSLSocketFactory() {
        private val f get() = clientContext.socketFactory
        override fun getDefaultCipherSuites(): Array<String> = f.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = f.supportedCipherSuites
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = f.createSocket(s, host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket = f.createSocket(host, port)
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = f.createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = f.createSocket(host, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = f.createSocket(address, port, localAddress, localPort)
    }

    /** `CONNECT host:443` goes to 127.0.0.1:[port] from now on. */
    fun route(host: String, port: Int) {
        routes[host.lowercase()] = port
    }

    fun unroute(host: String) {
        routes.remove(host.lowercase())
    }

    /** Starts the proxy (once) and sets the JVM settings listed at the top. */
    @Synchronized
    fun install() {
        if (proxy != null) return
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        proxy = server
        thread(isDaemon = true, name = "fixedhosts-proxy") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true, name = "fixedhosts-conn") { handle(client) }
            }
        }
        val port = server.localPort.toString()
        val trust = files.second.absolutePath
        for ((k, v) in listOf(
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to port,
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to port,
            "javax.net.ssl.trustStore" to trust, "javax.net.ssl.trustStoreType" to "PKCS12",
            "javax.net.ssl.trustStorePassword" to PASSWORD
        )) {
            saved[k] = System.getProperty(k)
            System.setProperty(k, v)
        }
        savedFactory = runCatching { HttpsURLConnection.getDefaultSSLSocketFactory() }.getOrNull()
        HttpsURLConnection.setDefaultSSLSocketFactory(ClientSocketFactory)
    }

    /** Stops the proxy and puts the JVM settings back as they were. */
    @Synchronized
    fun restore() {
        proxy?.close()
        proxy = null
        routes.clear()
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        saved.clear()
        savedFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        savedFactory = null
    }

    private fun handle(client: Socket) {
        client.use { c ->
            val input = c.getInputStream()
            val out = c.getOutputStream()
            val requestLine = readLine(input) ?: return
            while (true) {
                val header = readLine(input) ?: return
                if (header.isEmpty()) break
            }
            val parts = requestLine.split(" ")
            val target = if (parts.size >= 2 && parts[0] == "CONNECT") parts[1] else null
            val host = target?.substringBeforeLast(':')?.lowercase()
            val port = host?.let { routes[it] }
            if (port == null || target.substringAfterLast(':') != "443") {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
                return
            }
            Socket(InetAddress.getLoopbackAddress(), port).use { upstream ->
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                out.flush()
                val back = thread(isDaemon = true) { pump(upstream.getInputStream(), out, c) }
                pump(input, upstream.getOutputStream(), upstream)
                back.join(10_000)
            }
        }
    }

    private fun pump(from: InputStream, to: OutputStream, closeAfter: Socket) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: Exception) {
        } finally {
            runCatching { closeAfter.shutdownOutput() }
        }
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

    private fun makeCertificate(): Pair<File, File> {
        val dir = File(System.getProperty("java.io.tmpdir"), "drivehub-fixedhosts-${ProcessHandle.current().pid()}").apply { mkdirs() }
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
        val keyStore = File(dir, "keystore.p12")
        val trustStore = File(dir, "truststore.p12")
        val cert = File(dir, "stub.cer")
        if (keyStore.exists() && trustStore.exists()) return keyStore to trustStore
        listOf(keyStore, trustStore, cert).forEach { it.delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").absolutePath
        val san = HOSTS.joinToString(",") { "dns:$it" }
        keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=DriveHub stub", "-ext", "SAN=$san",
            "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
        keytool(keytool, "-exportcert", "-alias", "stub", "-keystore", keyStore.path, "-storepass", PASSWORD, "-file", cert.path)
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.path,
            "-keystore", trustStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD)
        return keyStore to trustStore
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(*args).redirectErrorStream(true).start()
        val output = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $output" }
    }
}

fun main(args: Array<String>) {
    args.forEach { a -> FixedHosts.route(a.substringBefore('='), a.substringAfter('=').toInt()) }
    FixedHosts.install()
    println("proxy 127.0.0.1:${System.getProperty("https.proxyPort")}, trust store ${System.getProperty("javax.net.ssl.trustStore")} (password drivehub-stub)")
    Thread.currentThread().join()
}
