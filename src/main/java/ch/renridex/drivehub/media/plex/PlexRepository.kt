/*
 * Talks to plex.tv to run a PIN sign-in, then to a Plex server to list libraries, their items,
 * on-deck items and search results, and to report playback progress. Every request gets the same
 * identifying headers from getHeaders, built around a client identifier that is created once and
 * then stored through SettingsRepository. Server calls read the server URL and token from
 * settings; checkPin is where a token first appears. All calls block on OkHttp inside
 * Dispatchers.IO and never throw: failures are logged through the optional LogManager and become
 * null, an empty list or nothing.
 */
package ch.renridex.drivehub.media.plex

import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.system.LogManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PlexRepository(
    private val settingsRepository: SettingsRepository,
    private val logManager: LogManager? = null
) {
    /**
     * One client is shared by every call, so they all use the same connection pool and default
     * timeouts.
     */
    private val client = OkHttpClient()
    /**
     * Unknown keys are skipped so responses that carry more fields than the model classes still
     * decode; otherwise decoding would throw and the call would fall into its catch branch.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType = "application/json".toMediaType()

    // Creates and stores a new identifier the first time one is needed
    private suspend fun getClientIdentifier(): String = withContext(Dispatchers.IO) {
        // Reads the current stored value once; only when it is null is a random UUID saved and
        // returned, so later calls send the same identifier.
        settingsRepository.plexClientIdentifier.first() ?: run {
            val newId = UUID.randomUUID().toString()
            settingsRepository.setPlexClientIdentifier(newId)
            newId
        }
    }

    /**
     * The token header is added only when a token is passed, so the two PIN calls go out without
     * one and the server calls include it.
     */
    private fun getHeaders(clientIdentifier: String, token: String? = null): Map<String, String> {
        val headers = mutableMapOf(
            "X-Plex-Client-Identifier" to clientIdentifier,
            "X-Plex-Product" to "DriveHub",
            "X-Plex-Device" to "Android",
            "X-Plex-Version" to "1.0",
            "Accept" to "application/json"
        )
        token?.let { headers["X-Plex-Token"] = it }
        return headers
    }

    /**
     * Returns the decoded PIN, or null on a non-2xx status, a missing body, a JSON error or an I/O
     * error; the parse runs inside the try, so a decode failure is logged as well.
     */
    suspend fun getPin(): PlexPinResponse? = withContext(Dispatchers.IO) {
        val clientId = getClientIdentifier()
        val url = "https://plex.tv/api/v2/pins"
        // OkHttp rejects a POST without a request body, so an empty one is sent.
        val body = "".toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(url)
            .apply {
                getHeaders(clientId).forEach { (k, v) -> header(k, v) }
            }
            .post(body)
            .build()

        try {
            // use closes the response on every path, including when decoding throws.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexPinResponse>(responseBody)
                    }
                } else {
                    logManager?.media("Get PIN failed", "ERROR", mapOf("code" to response.code.toString(), "msg" to response.message))
                    null
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error getting PIN", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            null
        }
    }

    /**
     * Returns the authToken from the decoded PIN, which gives null both for a failed request and
     * for a PIN whose token field is empty, so a caller polling this cannot tell the two apart.
     * Unlike getPin, a non-2xx status here is not logged.
     */
    suspend fun checkPin(pinId: Int): String? = withContext(Dispatchers.IO) {
        val clientId = getClientIdentifier()
        val url = "https://plex.tv/api/v2/pins/$pinId"
        val request = Request.Builder()
            .url(url)
            .apply {
                getHeaders(clientId).forEach { (k, v) -> header(k, v) }
            }
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexPinResponse>(responseBody).authToken
                    }
                } else null
            }
        } catch (e: Exception) {
            logManager?.media("Error checking PIN", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            null
        }
    }

    /**
     * Returns the server's library sections, or an empty list. If no token is stored it returns
     * before any request is made.
     */
    suspend fun getLibraries(): List<PlexDirectory> = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first() ?: return@withContext emptyList()
        val clientId = getClientIdentifier()

        try {
            // The server URL is used as stored, without trimming; Request.Builder.url throws on a
            // malformed URL, and since that happens inside the try it ends as a logged empty list.
            val fullUrl = "$baseUrl/library/sections"
            val request = Request.Builder()
                .url(fullUrl)
                .apply {
                    getHeaders(clientId, token).forEach { (k, v) -> header(k, v) }
                }
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Both a missing body and a container without a Directory field give an empty
                    // list.
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexContainer>(responseBody).MediaContainer.Directory ?: emptyList()
                    } ?: emptyList()
                } else {
                    logManager?.media("Get libraries failed", "ERROR", mapOf("code" to response.code.toString()))
                    emptyList()
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error getting libraries", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            emptyList()
        }
    }

    /**
     * Lists every item in one section, for example key "1" gives
     * "<server>/library/sections/1/all". The key goes into the path unencoded, and the same
     * empty-list rules as getLibraries apply.
     */
    suspend fun getLibraryContent(libraryKey: String): List<PlexMetadata> = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first() ?: return@withContext emptyList()
        val clientId = getClientIdentifier()

        try {
            val fullUrl = "$baseUrl/library/sections/$libraryKey/all"
            val request = Request.Builder()
                .url(fullUrl)
                .apply {
                    getHeaders(clientId, token).forEach { (k, v) -> header(k, v) }
                }
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexContainer>(responseBody).MediaContainer.Metadata ?: emptyList()
                    } ?: emptyList()
                } else {
                    logManager?.media("Get library content failed", "ERROR", mapOf("code" to response.code.toString(), "key" to libraryKey))
                    emptyList()
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error getting library content", "ERROR", mapOf("error" to (e.message ?: "unknown"), "key" to libraryKey))
            emptyList()
        }
    }

    /**
     * Fetches the on-deck items and decodes them like library content, from the Metadata field of
     * the container.
     */
    suspend fun getContinueWatching(): List<PlexMetadata> = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first() ?: return@withContext emptyList()
        val clientId = getClientIdentifier()

        try {
            val fullUrl = "$baseUrl/library/onDeck"
            val request = Request.Builder()
                .url(fullUrl)
                .apply {
                    getHeaders(clientId, token).forEach { (k, v) -> header(k, v) }
                }
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexContainer>(responseBody).MediaContainer.Metadata ?: emptyList()
                    } ?: emptyList()
                } else {
                    logManager?.media("Get continue watching failed", "ERROR", mapOf("code" to response.code.toString()))
                    emptyList()
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error getting continue watching", "ERROR", mapOf("error" to (e.message ?: "unknown")))
            emptyList()
        }
    }

    /**
     * Searches across all libraries and returns an empty list when there is no token or the
     * request fails.
     */
    suspend fun search(query: String): List<PlexMetadata> = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first() ?: return@withContext emptyList()
        val clientId = getClientIdentifier()

        try {
            val url = "${baseUrl.trimEnd('/')}/library/all".toHttpUrl().newBuilder()
                .addQueryParameter("query", query)
                .build()

            val request = Request.Builder()
                .url(url)
                .apply {
                    getHeaders(clientId, token).forEach { (k, v) -> header(k, v) }
                }
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseBody ->
                        json.decodeFromString<PlexContainer>(responseBody).MediaContainer.Metadata ?: emptyList()
                    } ?: emptyList()
                } else {
                    logManager?.media("Search failed", "ERROR", mapOf("code" to response.code.toString(), "query" to query))
                    emptyList()
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error searching Plex", "ERROR", mapOf("error" to (e.message ?: "unknown"), "query" to query))
            emptyList()
        }
    }

    /**
     * Sends ratingKey, state, time and duration as query parameters on a GET, with the numbers
     * written as decimal strings. Nothing is returned: a missing token ends the call silently, and
     * failures are logged only at WARN level.
     */
    suspend fun updateTimeline(ratingKey: String, state: String, time: Long, duration: Long): Unit = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first() ?: return@withContext
        val clientId = getClientIdentifier()

        try {
            val url = "${baseUrl.trimEnd('/')}/:/timeline".toHttpUrl().newBuilder()
                .addQueryParameter("ratingKey", ratingKey)
                .addQueryParameter("state", state)
                .addQueryParameter("time", time.toString())
                .addQueryParameter("duration", duration.toString())
                .build()

            val request = Request.Builder()
                .url(url)
                .apply {
                    getHeaders(clientId, token).forEach { (k, v) -> header(k, v) }
                }
                .get()
                .build()

            // The response body is never read, but use still closes it so the connection goes back
            // to the pool.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    logManager?.media("Update timeline failed", "WARN", mapOf("code" to response.code.toString(), "ratingKey" to ratingKey))
                }
            }
        } catch (e: Exception) {
            logManager?.media("Error updating timeline", "WARN", mapOf("error" to (e.message ?: "unknown")))
        }
    }
}
