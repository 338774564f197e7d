/*
 * Reads published and draft profiles from a profile server over HTTP, saves drafts with PUT and
 * publishes them with POST. Each public call reads the server base URL from settings, builds a
 * path under /api/v2/profiles, and runs a blocking OkHttp call on the IO dispatcher. Status codes
 * are mapped onto ProfileApiResult variants, and response bodies are decoded with LauncherJson.
 * Any exception thrown while calling or decoding is caught, logged and returned as
 * ProfileApiResult.Exception instead of being rethrown. Draft calls send a bearer Authorization
 * header only when the token is non-blank.
 */
package ch.renridex.drivehub.data.remote

import android.util.Log
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The default client is pinned to HTTP/1.1 with 30-second connect, write and read timeouts; a
 * caller can pass its own client instead.
 */
class ProfileApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val settingsRepository: SettingsRepository,
) {
    private val TAG = "ProfileApiClient"

    /**
     * Takes the flow's current value on every request, so a changed server URL applies to the next
     * call. It suspends until the flow emits. The value is concatenated as is, with no slash
     * handling.
     */
    private suspend fun baseUrl(): String {
        return settingsRepository.layoutServerUrl.first()
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun getPublishedProfiles(
        profileType: String,
        profile: String
    ): ProfileApiResult<PublishedProfileListResponse> = withContext(Dispatchers.IO) {
        // The type, profile and name arguments are inserted into the path without escaping.
        val url = "${baseUrl()}/api/v2/profiles/$profileType/$profile"
        val request = Request.Builder().url(url).build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    val body = response.body?.string()
                    // An empty body string is still used as the message; the HTTP status message
                    // is used only when there is no body at all.
                    val msg = body ?: response.message
                    Log.e(TAG, "getPublishedProfiles failed: ${response.code} $msg")
                    return@withContext ProfileApiResult.Error(response.code, msg)
                }
                val body = response.body?.string()
                if (body != null) {
                    // If decoding fails, it throws inside the try and is returned as Exception,
                    // not as Error.
                    val dto = LauncherJson.json.decodeFromString<PublishedProfileListResponse>(body)
                    ProfileApiResult.Success(dto)
                } else {
                    ProfileApiResult.Error(response.code, "Empty body")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPublishedProfiles exception", e)
            ProfileApiResult.Exception(e)
        }
    }

    suspend fun getPublishedProfile(
        profileType: String,
        profile: String,
        name: String
    ): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/$profileType/$profile/$name"
        // executeGet blocks, so it relies on this withContext to keep the call on the IO
        // dispatcher.
        executeGet(url)
    }

    suspend fun getDraftProfile(
        profileType: String,
        profile: String,
        name: String,
        token: String? = null
    ): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        // The drafts segment sits between profileType and profile. saveDraft writes to the same
        // URL.
        val url = "${baseUrl()}/api/v2/profiles/$profileType/drafts/$profile/$name"
        executeGet(url, token)
    }

    suspend fun saveDraft(
        profileType: String,
        profile: String,
        name: String,
        wrapper: ProfileServerResponse,
        token: String? = null
    ): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/$profileType/drafts/$profile/$name"
        // The wrapper is encoded with its explicit serializer, and the same object type is
        // expected back on success.
        val jsonBody = LauncherJson.json.encodeToString(ProfileServerResponse.serializer(), wrapper)
        
        val requestBuilder = Request.Builder()
            .url(url)
            .put(jsonBody.toRequestBody(jsonMediaType))

        // With a null or blank token, the request goes out without an Authorization header.
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        
        val request = requestBuilder.build()
        // The logged size counts characters, not encoded bytes.
        Log.d(TAG, "PUT $url (body size: ${jsonBody.length})")

        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // Both 200 and 201 are treated as success, and each must carry a decodable
                    // ProfileServerResponse body.
                    200, 201 -> {
                        val body = response.body?.string()
                        if (body != null) {
                            val dto = LauncherJson.json.decodeFromString<ProfileServerResponse>(body)
                            ProfileApiResult.Success(dto)
                        } else {
                            ProfileApiResult.Error(response.code, "Empty body")
                        }
                    }
                    // Conflict carries no status or message, so callers only learn that the save
                    // was rejected with 409.
                    409 -> {
                        Log.e(TAG, "saveDraft 409 Conflict (Revision mismatch)")
                        ProfileApiResult.Conflict
                    }
                    401 -> {
                        Log.e(TAG, "saveDraft 401 Unauthorized")
                        ProfileApiResult.Unauthorized
                    }
                    else -> {
                        // Unlike the other methods, a blank body also falls back to the HTTP
                        // status message here.
                        var msg = response.body?.string() ?: ""
                        if (msg.isBlank()) {
                            msg = response.message
                        }
                        Log.e(TAG, "saveDraft failed: ${response.code} $msg")
                        ProfileApiResult.Error(response.code, msg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveDraft exception", e)
            ProfileApiResult.Exception(e)
        }
    }

    suspend fun publishDraft(
        profileType: String,
        profile: String,
        name: String,
        token: String?
    ): ProfileApiResult<ProfilePublishResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/$profileType/drafts/$profile/$name/publish"
        val requestBuilder = Request.Builder()
            .url(url)
            .post("".toRequestBody(null))
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.build()

        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // The response body is never read; success always reports a
                    // ProfilePublishResponse built with true.
                    200, 204 -> {
                        ProfileApiResult.Success(ProfilePublishResponse(true))
                    }
                    401 -> {
                        Log.e(TAG, "publishDraft 401 Unauthorized")
                        ProfileApiResult.Unauthorized
                    }
                    404 -> {
                        Log.e(TAG, "publishDraft 404 Not Found")
                        ProfileApiResult.NotFound
                    }
                    else -> {
                        val msg = response.body?.string() ?: response.message
                        Log.e(TAG, "publishDraft failed: ${response.code} $msg")
                        ProfileApiResult.Error(response.code, msg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "publishDraft exception", e)
            ProfileApiResult.Exception(e)
        }
    }

    /**
     * Shared by both profile reads. It does not switch dispatchers itself, so callers must already
     * be on a thread that may block.
     */
    private suspend fun executeGet(url: String, adminToken: String? = null): ProfileApiResult<ProfileServerResponse> {
        val builder = Request.Builder().url(url)
        if (!adminToken.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $adminToken")
        }
        val request = builder.build()

        // use closes the response on every branch, including when decoding throws.
        return try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val body = response.body?.string()
                        if (body != null) {
                            val dto = LauncherJson.json.decodeFromString<ProfileServerResponse>(body)
                            ProfileApiResult.Success(dto)
                        } else {
                            ProfileApiResult.Error(response.code, "Empty body")
                        }
                    }
                    // A 404 is returned as NotFound without logging, unlike 401 and the other
                    // errors.
                    404 -> ProfileApiResult.NotFound
                    401 -> {
                        Log.e(TAG, "GET $url: 401 Unauthorized")
                        ProfileApiResult.Unauthorized
                    }
                    else -> {
                        val msg = response.body?.string() ?: response.message
                        Log.e(TAG, "GET $url failed: ${response.code} $msg")
                        ProfileApiResult.Error(response.code, msg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "GET $url exception", e)
            ProfileApiResult.Exception(e)
        }
    }
}
