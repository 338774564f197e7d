/*
 * Calls the layout server's group template endpoints over HTTP and turns each response into a
 * ProfileApiResult. Every public suspend function moves to the IO dispatcher, reads the base URL
 * from settings, runs a blocking OkHttp call and maps status codes to result variants. Exceptions
 * inside the call are caught and returned as ProfileApiResult.Exception, not thrown. The single
 * published template read and the draft read share executeGet. The list read, draft save and
 * publish parse their own responses.
 */
package ch.renridex.drivehub.data.remote

import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client uses HTTP/1.1 only and 30 second timeouts. Because settingsRepository has no
 * default, callers that keep the default client must pass it by name.
 */
class GroupTemplateApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val settingsRepository: SettingsRepository
) {
    private val TAG = "GroupTemplateApiClient"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Takes the current value of the layoutServerUrl flow on every call, so a changed setting
     * applies to the next request.
     */
    private suspend fun baseUrl(): String = settingsRepository.layoutServerUrl.first()

    suspend fun getPublishedTemplates(profile: String): ProfileApiResult<PublishedProfileListResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/group_template/$profile"
        val request = Request.Builder().url(url).build()
        try {
            // use closes the response when the block ends, including the early return@withContext
            // exits.
            client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    val body = response.body?.string() ?: return@withContext ProfileApiResult.Error(response.code, "Empty body")
                    // A malformed body throws during decoding and is caught below as
                    // ProfileApiResult.Exception.
                    val parsed = LauncherJson.json.decodeFromString(PublishedProfileListResponse.serializer(), body)
                    ProfileApiResult.Success(parsed)
                } else {
                    // Every non-200 code, including 401 and 404, becomes Error here. The reason
                    // phrase is used only when the body is null.
                    ProfileApiResult.Error(response.code, response.body?.string() ?: response.message)
                }
            }
        } catch (e: Exception) { ProfileApiResult.Exception(e) }
    }

    suspend fun getPublishedTemplate(profile: String, name: String): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/group_template/$profile/$name"
        // executeGet does not switch dispatchers itself, so it relies on this withContext to keep
        // the blocking call off the caller's thread.
        executeGet(url)
    }

    suspend fun getDraftTemplate(profile: String, name: String, token: String? = null): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/group_template/drafts/$profile/$name"
        // With a null or blank token, the request goes out with no Authorization header.
        executeGet(url, token)
    }

    suspend fun saveDraft(profile: String, name: String, wrapper: ProfileServerResponse, token: String? = null): ProfileApiResult<ProfileServerResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/group_template/drafts/$profile/$name"
        // Encoding runs before the try block, so a serialization failure here propagates to the
        // caller instead of becoming Exception.
        val body = LauncherJson.json.encodeToString(ProfileServerResponse.serializer(), wrapper)
        val requestBuilder = Request.Builder().url(url).put(body.toRequestBody(jsonMediaType))
        if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")
        val request = requestBuilder.build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // Both 200 and 201 are treated as success and decode the returned
                    // ProfileServerResponse.
                    200, 201 -> {
                        val respBody = response.body?.string() ?: return@withContext ProfileApiResult.Error(response.code, "Empty body")
                        ProfileApiResult.Success(LauncherJson.json.decodeFromString(ProfileServerResponse.serializer(), respBody))
                    }
                    401 -> ProfileApiResult.Unauthorized
                    409 -> ProfileApiResult.Conflict
                    else -> {
                        // orEmpty plus isBlank means an empty or whitespace-only body falls back
                        // to the reason phrase. The other methods fall back only on a null body.
                        val errorMsg = response.body?.string().orEmpty()
                        ProfileApiResult.Error(response.code, if (errorMsg.isBlank()) response.message else errorMsg)
                    }
                }
            }
        } catch (e: Exception) { ProfileApiResult.Exception(e) }
    }

    suspend fun publishDraft(profile: String, name: String, token: String): ProfileApiResult<ProfilePublishResponse> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/api/v2/profiles/group_template/drafts/$profile/$name/publish"
        // OkHttp requires a body for POST, so an empty one with no media type is sent. The bearer
        // header is always added here, even for a blank token.
        val request = Request.Builder().url(url).post("".toRequestBody(null)).header("Authorization", "Bearer $token").build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // The response body is never read on success. The result is built locally, so
                    // 204 with no content works the same as 200.
                    200, 204 -> ProfileApiResult.Success(ProfilePublishResponse(true))
                    401 -> ProfileApiResult.Unauthorized
                    404 -> ProfileApiResult.NotFound
                    else -> ProfileApiResult.Error(response.code, response.body?.string() ?: response.message)
                }
            }
        } catch (e: Exception) { ProfileApiResult.Exception(e) }
    }

    private suspend fun executeGet(url: String, token: String? = null): ProfileApiResult<ProfileServerResponse> {
        val requestBuilder = Request.Builder().url(url)
        if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")
        val request = requestBuilder.build()
        return try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        // A plain return works here because use is inline inside a regular
                        // function.
                        val body = response.body?.string() ?: return ProfileApiResult.Error(response.code, "Empty body")
                        ProfileApiResult.Success(LauncherJson.json.decodeFromString(ProfileServerResponse.serializer(), body))
                    }
                    401 -> ProfileApiResult.Unauthorized
                    404 -> ProfileApiResult.NotFound
                    else -> ProfileApiResult.Error(response.code, response.body?.string() ?: response.message)
                }
            }
        } catch (e: Exception) { ProfileApiResult.Exception(e) }
    }
}
