package ch.renridex.drivehub.data.repository

import android.content.Context
import ch.renridex.drivehub.data.remote.GroupTemplateApiClient
import ch.renridex.drivehub.data.remote.LayoutAuthRepository
import ch.renridex.drivehub.data.remote.ProfileApiResult
import ch.renridex.drivehub.data.remote.ProfileServerResponse
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.GroupTemplateExport
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.CancellationException

/**
 * Repository for syncing group templates with the online server.
 * Wraps GroupTemplateRepository and adds remote sync functionality.
 */
class GroupTemplateSyncRepository(
    private val context: Context,
    private val apiClient: GroupTemplateApiClient,
    private val groupTemplateRepository: GroupTemplateRepository,
    private val settingsRepository: SettingsRepository,
    private val authRepository: LayoutAuthRepository
) {
    // Cache directory for downloaded templates
    private val cacheDir = File(context.filesDir, "group_template_cache")

    init {
        // If mkdirs fails, later cache writes throw and are caught in saveToCache, so the cache is
        // simply skipped.
        if (!cacheDir.exists()) cacheDir.mkdirs()
    }

    /**
     * Sync all published templates from server and import them as local group templates.
     * Local templates that were synced from the server but no longer exist remotely are removed.
     */
    suspend fun syncPublishedTemplates(profile: String = "default"): Boolean {
        try {
            // Get list of published templates
            val listResult = apiClient.getPublishedTemplates(profile)
            // Any list failure returns before the deletion pass, so a failed listing never removes
            // local templates.
            if (listResult !is ProfileApiResult.Success) return false

            // Remote names are compared in sanitized form, against the sanitized stored name.
            val remoteNames = listResult.data.profiles.map { sanitizeTemplateName(it.name) }
            // syncIds of the templates an earlier sync imported; only those count as server copies.
            val syncedIdsFile = File(cacheDir, "${profile}_synced_ids.txt")
            val previouslySynced = if (syncedIdsFile.exists()) syncedIdsFile.readLines().toSet() else emptySet()
            val importedIds = mutableSetOf<String>()

            listResult.data.profiles.forEach { entry ->
                val sanitizedName = sanitizeTemplateName(entry.name)
                // Fetch the template content
                val fetchResult = apiClient.getPublishedTemplate(profile, entry.name)
                if (fetchResult is ProfileApiResult.Success) {
                    val templateExport = deserializeTemplate(fetchResult.data.content)
                    if (templateExport != null) {
                        // Save raw JSON for later draft editing
                        saveRawTemplate(sanitizedName, fetchResult.data.content)
                        // Cache the downloaded data with sanitized name
                        saveToCache(profile, sanitizedName, fetchResult.data)
                        // Import to local storage
                        val exportJson = ch.renridex.drivehub.data.serialization.LauncherJson.json.encodeToString(
                            ch.renridex.drivehub.domain.GroupTemplateExport.serializer(),
                            templateExport
                        )
                        groupTemplateRepository.importTemplate(exportJson)?.syncId?.let { importedIds += it }
                    }
                }
            }

            // Remove local templates synced from server that no longer exist remotely
            val localTemplates = groupTemplateRepository.getTemplates()
            // Only templates an earlier sync imported are removed, so templates created or
            // imported locally are never deleted here. A template whose fetch or decode failed is
            // still in remoteNames and is kept.
            localTemplates.forEach { local ->
                if (sanitizeTemplateName(local.name) !in remoteNames && local.syncId in previouslySynced && local.syncId !in importedIds) {
                    groupTemplateRepository.deleteTemplate(local.id)
                }
            }
            val keptIds = localTemplates.filter { sanitizeTemplateName(it.name) in remoteNames }.mapNotNull { it.syncId }.filter { it in previouslySynced }
            syncedIdsFile.writeText((importedIds + keptIds).joinToString("\n"))

            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Load a specific template from server, falling back to the local cache and raw JSON.
     * @param isRemote if true, the draft is loaded first and the published version is used when no draft exists
     */
    suspend fun loadTemplate(
        profile: String,
        name: String,
        isRemote: Boolean
    ): ProfileApiResult<GroupTemplateExport> {
        // Sanitize the template name for API calls
        val sanitizedName = sanitizeTemplateName(name)

        // Try to get from remote first
        val response = when {
            isRemote -> {
                // The token may be null. It is passed through unchanged, and the server's answer
                // decides the result.
                val token = authRepository.getAccessToken()
                val draftResult = apiClient.getDraftTemplate(profile, sanitizedName, token)
                // If draft doesn't exist, fall back to published
                when (draftResult) {
                    is ProfileApiResult.NotFound -> apiClient.getPublishedTemplate(profile, sanitizedName)
                    else -> draftResult
                }
            }
            else -> {
                apiClient.getPublishedTemplate(profile, sanitizedName)
            }
        }

        // The order is server, then cache, then raw JSON. The fallbacks run only when the request
        // itself did not succeed.
        val remoteResult = when (response) {
            is ProfileApiResult.Success -> {
                val templateExport = deserializeTemplate(response.data.content)
                if (templateExport != null) {
                    // Save to cache with sanitized name
                    saveToCache(profile, sanitizedName, response.data)
                    // Save raw JSON for later editing
                    saveRawTemplate(sanitizedName, response.data.content)
                    ProfileApiResult.Success(templateExport)
                } else {
                    // A successful response that fails to decode returns this error at once,
                    // without trying the cache or the raw file.
                    ProfileApiResult.Error(-1, "Failed to deserialize template")
                }
            }
            else -> {
                // Try loading from cache with sanitized name
                val cached = loadFromCache(profile, sanitizedName)
                if (cached != null) {
                    val templateExport = deserializeTemplate(cached.content)
                    if (templateExport != null) {
                        ProfileApiResult.Success(templateExport)
                    } else {
                        ProfileApiResult.Error(-1, "Failed to deserialize cached template")
                    }
                } else {
                    // Last resort: load from locally saved raw JSON
                    val rawContent = loadRawTemplate(sanitizedName)
                    if (rawContent != null) {
                        val templateExport = deserializeTemplate(rawContent)
                        if (templateExport != null) {
                            ProfileApiResult.Success(templateExport)
                        } else {
                            ProfileApiResult.Error(-1, "Failed to deserialize raw template")
                        }
                    } else {
                        ProfileApiResult.Error(-1, "Template not found")
                    }
                }
            }
        }

        return remoteResult
    }

    /**
     * Save a template to draft on the server.
     */
    suspend fun saveDraft(
        profile: String,
        name: String,
        export: GroupTemplateExport
    ): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()

        // First try to get current revision of draft or published
        // Use sanitized name for API calls
        val sanitizedName = sanitizeTemplateName(name)
        // The revision comes from the draft if one exists, otherwise from the published version.
        // It is 0 when there is no token, when neither exists, or when the draft request fails
        // with anything other than NotFound.
        val currentRevision = if (!token.isNullOrBlank()) {
            val draftResponse = apiClient.getDraftTemplate(profile, sanitizedName, token)
            val publishedResponse = when (draftResponse) {
                is ProfileApiResult.NotFound -> apiClient.getPublishedTemplate(profile, sanitizedName)
                else -> draftResponse
            }
            when (publishedResponse) {
                is ProfileApiResult.Success -> publishedResponse.data.revision
                else -> 0L
            }
        } else {
            0L
        }

        // Build server response payload
        val id = "$profile-$sanitizedName"
        val contentJson = ch.renridex.drivehub.data.serialization.LauncherJson.json
            .encodeToString(ch.renridex.drivehub.domain.GroupTemplateExport.serializer(), export)
        val contentElement = kotlinx.serialization.json.Json.parseToJsonElement(contentJson)
        // The cast expects the export to encode to a JSON object. There is no catch here, so a
        // ClassCastException would reach the caller.
        val content = contentElement as JsonObject
        val serverResponse = ch.renridex.drivehub.data.remote.ProfileServerResponse(
            profileId = id,
            profile = profile,
            name = sanitizedName,
            revision = currentRevision,
            updatedAt = java.time.Instant.now().toString(),
            updatedBy = "android-app",
            content = content
        )

        // This is sent even when the token is null or blank, unlike publish, which refuses first.
        val saveResult = apiClient.saveDraft(profile, sanitizedName, serverResponse, token)

        // Each case is re-wrapped because the result type changes from ProfileServerResponse to
        // Unit.
        return when (saveResult) {
            is ProfileApiResult.Success -> {
                // Update local cache with sanitized name
                saveToCache(profile, sanitizedName, saveResult.data)
                // Save raw JSON for later editing
                saveRawTemplate(sanitizedName, saveResult.data.content)
                // Update local revision in database; rows are stored under the unsanitized name
                groupTemplateRepository.incrementRevisionByName(name)
                ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.Conflict -> ProfileApiResult.Conflict
            is ProfileApiResult.Unauthorized -> ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> ProfileApiResult.Error(saveResult.code, saveResult.message)
            is ProfileApiResult.Exception -> ProfileApiResult.Exception(saveResult.e)
            else -> ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    /**
     * Publish a template from draft to published.
     */
    suspend fun publish(
        profile: String,
        name: String
    ): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()

        // Sanitize the template name for API calls
        val sanitizedName = sanitizeTemplateName(name)

        // The check happens before any request, so no server call is made without a token.
        if (token.isNullOrBlank()) return ProfileApiResult.Unauthorized
        return when (val result = apiClient.publishDraft(profile, sanitizedName, token)) {
            is ProfileApiResult.Success -> {
                // After publishing, fetch the published version to refresh cache with sanitized name
                val refreshResult = apiClient.getPublishedTemplate(profile, sanitizedName)
                // A failed refresh is ignored. Publishing still reports success, and the older
                // cache and raw files stay.
                if (refreshResult is ProfileApiResult.Success) {
                    saveToCache(profile, sanitizedName, refreshResult.data)
                    saveRawTemplate(sanitizedName, refreshResult.data.content)
                }
                ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.NotFound -> ProfileApiResult.NotFound
            is ProfileApiResult.Unauthorized -> ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> ProfileApiResult.Error(result.code, result.message)
            is ProfileApiResult.Exception -> ProfileApiResult.Exception(result.e)
            else -> ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    /**
     * Convert JSON content to GroupTemplateExport.
     */
    private fun deserializeTemplate(content: JsonObject): GroupTemplateExport? {
        // JsonObject is turned into a string and decoded again, so decoding uses LauncherJson's
        // settings. Any failure is logged and yields null.
        return try {
            ch.renridex.drivehub.data.serialization.LauncherJson.json
                .decodeFromString(GroupTemplateExport.serializer(), content.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Save raw JSON content to disk for later editing.
     */
    private fun saveRawTemplate(templateName: String, content: JsonObject) {
        try {
            val jsonFile = File(context.filesDir, "group_templates/$templateName.json")
            jsonFile.parentFile?.mkdirs()
            jsonFile.writeText(content.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Load raw JSON content from disk.
     * @param templateName should be the already sanitized name (without .json extension)
     */
    private fun loadRawTemplate(templateName: String): JsonObject? {
        val jsonFile = File(context.filesDir, "group_templates/$templateName.json")
        if (!jsonFile.exists()) return null

        return try {
            val content = jsonFile.readText()
            // A file that is not a JSON object fails the cast and is treated like a missing file.
            kotlinx.serialization.json.Json.parseToJsonElement(content) as JsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Save fetched data to local cache.
     * @param templateName should be the already sanitized name (without .json extension)
     */
    private fun saveToCache(profile: String, templateName: String, data: ProfileServerResponse) {
        try {
            // The cache key combines profile and name, so the same template name under different
            // profiles gets separate files.
            val file = File(cacheDir, "${profile}_$templateName.json")
            file.writeText(
                ch.renridex.drivehub.data.serialization.LauncherJson.json
                    .encodeToString(ProfileServerResponse.serializer(), data)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Load data from local cache.
     * @param templateName should be the already sanitized name (without .json extension)
     */
    private fun loadFromCache(profile: String, templateName: String): ProfileServerResponse? {
        val file = File(cacheDir, "${profile}_$templateName.json")
        if (!file.exists()) return null

        return try {
            ch.renridex.drivehub.data.serialization.LauncherJson.json
                .decodeFromString(ProfileServerResponse.serializer(), file.readText())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sanitize template name for remote API.
     * Replaces spaces with underscores and keeps only letters, digits, '_' and '-'.
     */
    private fun sanitizeTemplateName(name: String): String {
        // Spaces become underscores, and every other character outside letters, digits, '_' and
        // '-' is dropped. Because '/' and '.' are dropped, the result never leaves the template
        // folders. Examples: "My Group!" becomes "My_Group", "a/b" becomes "ab", and "!!!" becomes
        // "template". Names that differ only in dropped characters share the same files.
        return name
            .replace(" ", "_")
            .filter { it.isLetterOrDigit() || it == '_' || it == '-' }
            .take(100) // Limit length
            .ifBlank { "template" }
    }
}
