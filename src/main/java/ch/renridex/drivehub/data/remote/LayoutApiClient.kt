/*
 * Wraps the layout server's HTTP API in suspend functions that return a LayoutApiResult for each
 * call. The base URL is read from the settings flow on every request, so a changed server address
 * applies to the next call. Each public method moves to the IO dispatcher, builds an OkHttp
 * request under a fixed path, executes it synchronously and maps the status code and JSON body to
 * a result. Registration and identity calls share executeJson, single-layout reads share
 * executeGet, and the published list, draft save and publish calls map status codes inline.
 * Exceptions thrown while executing a call or decoding its reply become LayoutApiResult.Exception.
 */
package ch.renridex.drivehub.data.remote

import android.util.Log
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client is limited to HTTP/1.1 with 30-second connect, write and read timeouts.
 * Because settingsRepository has no default and comes after client, a caller that wants the
 * default client must pass settingsRepository by name.
 */
class LayoutApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val settingsRepository: SettingsRepository
) {
    private val TAG = "LayoutApiClient"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * first() takes the flow's current value, suspending until one is emitted. The value is joined
     * to each path as-is, and each path begins with "/".
     */
    private suspend fun baseUrl(): String = settingsRepository.layoutServerUrl.first()

    /**
     * Sends no Authorization header. executeJson maps 401 to Unauthorized and any other non-2xx
     * code to Error carrying the body text, or the status message when there is no body.
     */
    suspend fun registerDevice(requestBody: DeviceRegistrationRequest): LayoutApiResult<DeviceRegistrationResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val request = Request.Builder()
            .url("$base/api/v2/auth/device/register")
            .post(LauncherJson.json.encodeToString(DeviceRegistrationRequest.serializer(), requestBody).toRequestBody(jsonMediaType))
            .build()
        executeJson(request, DeviceRegistrationResponse.serializer())
    }

    /**
     * Differs from registerDevice only in path and request type; both decode the same registration
     * response.
     */
    suspend fun autoRegisterDevice(requestBody: AutoRegistrationRequest): LayoutApiResult<DeviceRegistrationResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val request = Request.Builder()
            .url("$base/api/v2/auth/device/auto-register")
            .post(LauncherJson.json.encodeToString(AutoRegistrationRequest.serializer(), requestBody).toRequestBody(jsonMediaType))
            .build()
        executeJson(request, DeviceRegistrationResponse.serializer())
    }

    /**
     * The token goes into the Bearer header without a blank check, unlike the optional tokens used
     * by the draft methods.
     */
    suspend fun getIdentity(token: String): LayoutApiResult<DeviceIdentityResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val request = Request.Builder()
            .url("$base/api/v2/auth/me")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        executeJson(request, DeviceIdentityResponse.serializer())
    }

    /**
     * Only an exact 200 counts as success here, so a 204 or a 404 both become Error rather than
     * NotFound. No Authorization header is sent.
     */
    suspend fun getPublishedLayouts(profile: String): LayoutApiResult<PublishedProfileLayoutsResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        // profile is placed into the path as given.
        val url = "$base/api/v2/layouts/published/$profile"
        val request = Request.Builder().url(url).build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    val errorMsg = response.body?.string() ?: response.message
                    Log.e(TAG, "getPublishedLayouts failed: ${response.code} $errorMsg")
                    // return@use leaves only the use lambda, so the response is still closed
                    // before the result is returned.
                    return@use LayoutApiResult.Error(response.code, errorMsg)
                }
                val body = response.body?.string() ?: return@use LayoutApiResult.Error(response.code, "Empty body")
                LayoutApiResult.Success(LauncherJson.json.decodeFromString(PublishedProfileLayoutsResponse.serializer(), body))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPublishedLayouts exception", e)
            LayoutApiResult.Exception(e)
        }
    }

    /**
     * Published layouts are fetched without a token.
     */
    suspend fun getPublishedLayout(profile: String, name: String): LayoutApiResult<LayoutServerResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val url = "$base/api/v2/layouts/published/$profile/$name"
        executeGet(url)
    }

    /**
     * A null or blank token means no Authorization header is sent.
     */
    suspend fun getDraftLayout(profile: String, name: String, token: String? = null): LayoutApiResult<LayoutServerResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val url = "$base/api/v2/layouts/drafts/$profile/$name"
        executeGet(url, token)
    }

    /**
     * The server's reply to the save is decoded and returned, so callers get the stored wrapper
     * rather than the one they sent. The log labels a 409 as a revision mismatch.
     */
    suspend fun saveDraft(
        profile: String,
        name: String,
        wrapper: LayoutServerResponse,
        token: String? = null
    ): LayoutApiResult<LayoutServerResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val url = "$base/api/v2/layouts/drafts/$profile/$name"
        // Encoding runs before the try block, so a serialization failure reaches the caller as a
        // thrown exception, not as LayoutApiResult.Exception.
        val body = LauncherJson.json.encodeToString(LayoutServerResponse.serializer(), wrapper)

        val requestBuilder = Request.Builder()
            .url(url)
            .put(body.toRequestBody(jsonMediaType))

        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()

        Log.d(TAG, "PUT $url (body size: ${body.length})")
        // Only the first 500 characters are logged, so large layouts do not flood the log.
        Log.d(TAG, "SEND_BODY_START: ${body.take(500)}") // Quick preview

        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200, 201 -> {
                        val resBody = response.body?.string() ?: return@use LayoutApiResult.Error(response.code, "Empty body")
                        LayoutApiResult.Success(LauncherJson.json.decodeFromString(LayoutServerResponse.serializer(), resBody))
                    }
                    401 -> {
                        Log.e(TAG, "saveDraft 401 Unauthorized")
                        LayoutApiResult.Unauthorized
                    }
                    409 -> {
                        Log.e(TAG, "saveDraft 409 Conflict (Revision mismatch)")
                        LayoutApiResult.Conflict
                    }
                    else -> {
                        // Unlike the other methods, an empty or blank body also falls back to the
                        // status message, not just a null body.
                        val errorMsg = response.body?.string().let { if (it.isNullOrBlank()) response.message else it }
                        // The full message is logged once, then again in 1000-character pieces;
                        // for example, a 2500-character message gives SERVER_DETAIL lines of 1000,
                        // 1000 and 500 characters.
                        Log.e(TAG, "saveDraft failed: ${response.code} $errorMsg")

                        // Chunked logging for error response
                        errorMsg.chunked(1000).forEach { chunk ->
                            Log.e(TAG, "SERVER_DETAIL: $chunk")
                        }

                        LayoutApiResult.Error(response.code, errorMsg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveDraft exception", e)
            LayoutApiResult.Exception(e)
        }
    }

    /**
     * The request is a POST with an empty body and no content type. On 200 or 204 the reply body
     * is not read; the method builds LayoutPublishResponse(true) itself.
     */
    suspend fun publishDraft(profile: String, name: String, token: String): LayoutApiResult<LayoutPublishResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        val url = "$base/api/v2/layouts/drafts/$profile/$name/publish"
        val request = Request.Builder()
            .url(url)
            .post("".toRequestBody(null))
            .header("Authorization", "Bearer $token")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200, 204 -> LayoutApiResult.Success(LayoutPublishResponse(true))
                    401 -> {
                        Log.e(TAG, "publishDraft 401 Unauthorized")
                        LayoutApiResult.Unauthorized
                    }
                    404 -> {
                        Log.e(TAG, "publishDraft 404 Not Found")
                        LayoutApiResult.NotFound
                    }
                    else -> {
                        val errorMsg = response.body?.string() ?: response.message
                        Log.e(TAG, "publishDraft failed: ${response.code} $errorMsg")
                        LayoutApiResult.Error(response.code, errorMsg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "publishDraft exception", e)
            LayoutApiResult.Exception(e)
        }
    }

    /**
     * Does not switch dispatchers itself and relies on callers already running inside
     * withContext(Dispatchers.IO). Only an exact 200 is decoded as success.
     */
    private suspend fun executeGet(url: String, token: String? = null): LayoutApiResult<LayoutServerResponse> {
        val requestBuilder = Request.Builder().url(url)
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.build()

        return try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val body = response.body?.string() ?: return@use LayoutApiResult.Error(response.code, "Empty body")
                        LayoutApiResult.Success(LauncherJson.json.decodeFromString(LayoutServerResponse.serializer(), body))
                    }
                    // A missing layout returns NotFound without logging, unlike 401 and other
                    // failures.
                    404 -> LayoutApiResult.NotFound
                    401 -> {
                        Log.e(TAG, "GET $url: 401 Unauthorized")
                        LayoutApiResult.Unauthorized
                    }
                    else -> {
                        val errorMsg = response.body?.string() ?: response.message
                        Log.e(TAG, "GET $url failed: ${response.code} $errorMsg")
                        LayoutApiResult.Error(response.code, errorMsg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "GET $url exception", e)
            LayoutApiResult.Exception(e)
        }
    }

    /**
     * Because use is inline, each return inside the lambda returns straight from executeJson, and
     * use still closes the response. isSuccessful covers 200 to 299, so a 201 reply is decoded
     * like a 200.
     */
    private suspend fun <T> executeJson(request: Request, serializer: KSerializer<T>): LayoutApiResult<T> {
        return try {
            client.newCall(request).execute().use { response ->
                if (response.code == 401) return LayoutApiResult.Unauthorized
                // The error text is the response body if present, otherwise the HTTP status
                // message.
                if (!response.isSuccessful) return LayoutApiResult.Error(response.code, response.body?.string() ?: response.message)
                val body = response.body?.string() ?: return LayoutApiResult.Error(response.code, "Empty body")
                LayoutApiResult.Success(LauncherJson.json.decodeFromString(serializer, body))
            }
        } catch (e: Exception) {
            // Unlike the other request paths, this one logs nothing on failure.
            LayoutApiResult.Exception(e)
        }
    }
}
