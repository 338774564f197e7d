package ch.renridex.drivehub.data.repository

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads radio station icons once and keeps them in the app's cache folder, one file per URL
 * (named by the SHA-256 of the URL).
 */
object RadioIconResolver {
    private const val CACHE_DIR = "radio_icons"
    /** Larger answers are not icons; they are skipped rather than written to disk. */
    private const val MAX_ICON_BYTES = 2L * 1024 * 1024

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private fun cacheFile(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, CACHE_DIR), name)
    }

    /** Copies [input] to [out]; false as soon as more than [limit] bytes arrive. */
    private fun copyAtMost(input: InputStream, out: OutputStream, limit: Long): Boolean {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return true
            total += n
            if (total > limit) return false
            out.write(buffer, 0, n)
        }
    }

    /** The cached icon for [url], or null when it has not been downloaded (or is empty). */
    fun getCachedFile(context: Context, url: String): File? =
        cacheFile(context, url).takeIf { it.isFile && it.length() > 0 }

    /**
     * Returns the cached icon, downloading it first when needed. Null when the URL is invalid, the
     * server answers with an error, the body is too large, or the network fails.
     */
    suspend fun resolve(context: Context, url: String): File? = withContext(Dispatchers.IO) {
        getCachedFile(context, url)?.let { return@withContext it }
        val target = cacheFile(context, url)
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "DriveHubLauncher/1.0")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null || body.contentLength() > MAX_ICON_BYTES) {
                    return@withContext null
                }
                target.parentFile?.mkdirs()
                // Written to a temporary file first, so an interrupted download never looks cached.
                val partial = File(target.parentFile, target.name + ".part")
                val complete = partial.outputStream().use { out ->
                    copyAtMost(body.byteStream(), out, MAX_ICON_BYTES)
                }
                if (!complete || partial.length() == 0L || !partial.renameTo(target)) {
                    partial.delete()
                    return@withContext null
                }
            }
            target
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            // Not a valid http(s) URL.
            null
        }
    }
}
