/*
 * Keeps launcher layouts in step between a layout server and the device, with LayoutApiClient for
 * network calls. Each successful server response is stored twice: as a full response, including
 * its revision, in a per-profile cache file, and as the bare layout in a raw file named only by
 * the sanitized layout name. Loading and syncing also push layouts into LauncherRepository, and
 * loading updates SettingsRepository too. Loading falls back from server to cache to raw file;
 * saving a draft first looks up the current revision and sends it along. All paths share an
 * in-memory map of last-known revisions per sanitized name.
 */
package ch.renridex.drivehub.data.repository

import android.content.Context
import android.util.Log
import ch.renridex.drivehub.data.remote.LayoutApiClient
import ch.renridex.drivehub.data.remote.LayoutApiResult
import ch.renridex.drivehub.data.remote.LayoutAuthRepository
import ch.renridex.drivehub.data.remote.LayoutServerResponse
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.LayoutExport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * Repository for managing layouts.
 * Draft: Saved to the server when authenticated.
 * Published: Cached from server, with local file fallback.
 */
class LayoutRepository(
    private val context: Context,
    private val apiClient: LayoutApiClient,
    private val launcherRepository: LauncherRepository,
    private val settingsRepository: SettingsRepository,
    private val authRepository: LayoutAuthRepository
) {
    /**
     * Raw files are keyed by sanitized name alone, so layouts with the same name under different
     * profiles share one file here; cache files below also include the profile.
     */
    private val layoutDir = File(context.filesDir, "layouts").apply { if (!exists()) mkdirs() }
    private val cacheDir = File(context.filesDir, "layout_cache").apply { if (!exists()) mkdirs() }

    // Store layout revisions from server for conflict detection
    private val layoutRevisions = mutableMapOf<String, Long>()

    /**
     * Syncs all published layouts from the server for a given profile.
     */
    suspend fun syncPublishedLayouts(profile: String): Boolean {
        try {
            val result = apiClient.getPublishedLayouts(profile)
            if (result is LayoutApiResult.Success) {
                val serverLayouts = result.data.layouts
                // Names are sanitized here because local files are written under sanitized names,
                // and the pruning step compares against those file names.
                val serverLayoutNames = serverLayouts.map { sanitizeLayoutName(it.name) }
                
                // 1. Fetch and save all published layouts from server
                serverLayouts.forEach { layoutInfo ->
                    val sanitizedName = sanitizeLayoutName(layoutInfo.name)
                    layoutRevisions[sanitizedName] = layoutInfo.revision
                    
                    // The fetch uses the server's unsanitized name. If this call fails, the layout
                    // is skipped, but its name stays in serverLayoutNames, so its local copy
                    // survives pruning.
                    val layoutResult = apiClient.getPublishedLayout(profile, layoutInfo.name)
                    if (layoutResult is LayoutApiResult.Success) {
                        // Save raw layout and update cache
                        saveRawLayout(sanitizedName, layoutResult.data.content)
                        saveToCache(profile, sanitizedName, layoutResult.data)
                        
                        // Update DB so the metadata (like category) is set to "server"
                        launcherRepository.syncLayout(layoutResult.data.content, makeActive = false, nameOverride = sanitizedName, layoutSource = "server")
                    }
                }
                
                // 2. Prune local layouts that are no longer on the server as 'published'
                val activeLayoutName = launcherRepository.observeActiveLayout().first()?.name
                // Files kept are those on the server list, "default", and the active layout.
                // Example: the server lists "My Layout" and "old" is active, so files
                // My_Layout.json, old.json and default.json all stay.
                layoutDir.listFiles { _, name -> name.endsWith(".json") }?.forEach { file ->
                    val localName = file.nameWithoutExtension
                    if (localName !in serverLayoutNames && localName != "default" && localName != activeLayoutName) {
                        file.delete()
                        launcherRepository.deleteLayoutByName(localName)
                    }
                }
                
                return true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when the list call is not Success or when any exception was caught.
        return false
    }

    /**
     * Loads a layout. 
     * If remote, tries DRAFT first (with the access token), then PUBLISHED.
     * Otherwise only loads PUBLISHED.
     * Falls back to the cache and then the local file when the server call fails.
     */
    suspend fun loadLayout(profile: String, name: String, isRemote: Boolean): LayoutApiResult<LayoutExport> {
        val sanitizedName = sanitizeLayoutName(name)
        val result = if (isRemote) {
            val token = authRepository.getAccessToken()
            // Only NotFound falls through to the published copy. Unauthorized or an error on the
            // draft goes straight to the local fallbacks without trying the published copy.
            val authResult = apiClient.getDraftLayout(profile, sanitizedName, token)
            if (authResult is LayoutApiResult.NotFound) {
                apiClient.getPublishedLayout(profile, sanitizedName)
            } else {
                authResult
            }
        } else {
            apiClient.getPublishedLayout(profile, sanitizedName)
        }

        return when (result) {
            is LayoutApiResult.Success -> {
                val data = result.data
                // A fresh server copy updates the revision map, both local stores and the active
                // layout, in that order.
                layoutRevisions[sanitizedName] = data.revision
                
                saveToCache(profile, sanitizedName, data)
                // Save raw to allow offline loading
                saveRawLayout(sanitizedName, data.content)
                applyLayoutToSystem(sanitizedName, data.content)
                LayoutApiResult.Success(data.content)
            }
            else -> {
                // Fallback to cache
                val cached = loadFromCache(profile, sanitizedName)
                if (cached != null) {
                    layoutRevisions[sanitizedName] = cached.revision
                    applyLayoutToSystem(sanitizedName, cached.content)
                    LayoutApiResult.Success(cached.content)
                } else {
                    // The raw file carries no revision, so layoutRevisions is left as it was.
                    val localLayout = loadRawLayout(sanitizedName)
                    if (localLayout != null) {
                        applyLayoutToSystem(sanitizedName, localLayout)
                        LayoutApiResult.Success(localLayout)
                    } else {
                        // The result is rebuilt so that its type parameter matches LayoutExport
                        // instead of the server response type.
                        when (result) {
                            is LayoutApiResult.NotFound -> LayoutApiResult.NotFound
                            is LayoutApiResult.Unauthorized -> LayoutApiResult.Unauthorized
                            is LayoutApiResult.Conflict -> LayoutApiResult.Conflict
                            is LayoutApiResult.Error -> LayoutApiResult.Error(result.code, result.message)
                            is LayoutApiResult.Exception -> LayoutApiResult.Exception(result.e)
                            else -> LayoutApiResult.Error(-1, "Unknown error")
                        }
                    }
                }
            }
        }
    }

    suspend fun saveDraft(profile: String, name: String, layout: LayoutExport): LayoutApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitizedName = sanitizeLayoutName(name)
        
        // Without a token nothing is stored locally, and the caller gets NotFound rather than
        // Unauthorized.
        if (token.isNullOrBlank()) {
            // NOT AUTHENTICATED: Do NOT save locally as a draft.
            return LayoutApiResult.NotFound 
        }
        
        // The revision comes from the draft, then the published copy, then the last known value,
        // then 0. Example: there is no draft and the published copy is at revision 7, so 7 is
        // sent.
        var result = apiClient.getDraftLayout(profile, sanitizedName, token)
        if (result is LayoutApiResult.NotFound) {
            result = apiClient.getPublishedLayout(profile, sanitizedName)
        }
        
        val currentRevision = if (result is LayoutApiResult.Success) result.data.revision 
                             else layoutRevisions[sanitizedName] ?: 0L

        // layoutId joins the unsanitized profile with the sanitized name: profile "car" and name
        // "My Layout" give "car-My_Layout".
        val dto = LayoutServerResponse(
            layoutId = "$profile-$sanitizedName",
            profile = profile,
            name = sanitizedName,
            revision = currentRevision,
            updatedAt = java.time.Instant.now().toString(),
            updatedBy = "android-app",
            content = layout
        )
        
        Log.d("LayoutRepository", "Saving '$sanitizedName' with revision $currentRevision")
        val saveResult = apiClient.saveDraft(profile, sanitizedName, dto, token)
        
        return if (saveResult is LayoutApiResult.Success) {
            // The revision the server returns replaces the map entry, so the next save sends it.
            // The saved draft is not applied as the active layout.
            layoutRevisions[sanitizedName] = saveResult.data.revision
            saveToCache(profile, sanitizedName, saveResult.data)
            saveRawLayout(sanitizedName, saveResult.data.content)
            LayoutApiResult.Success(Unit)
        } else {
            // NotFound has no branch here, so it ends up as Error(-1, "Unknown error").
            when (saveResult) {
                is LayoutApiResult.Conflict -> LayoutApiResult.Conflict
                is LayoutApiResult.Unauthorized -> LayoutApiResult.Unauthorized
                is LayoutApiResult.Error -> LayoutApiResult.Error(saveResult.code, saveResult.message)
                is LayoutApiResult.Exception -> LayoutApiResult.Exception(saveResult.e)
                else -> LayoutApiResult.Error(-1, "Unknown error")
            }
        }
    }
    suspend fun publish(profile: String, name: String): LayoutApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitizedName = sanitizeLayoutName(name)
        // A missing or blank token ends the call before any network request is made.
        if (token.isNullOrBlank()) return LayoutApiResult.Unauthorized
        
        val publishResult = apiClient.publishDraft(profile, sanitizedName, token)
        if (publishResult is LayoutApiResult.Success) {
            // Refresh published revision
            val latest = apiClient.getPublishedLayout(profile, sanitizedName)
            if (latest is LayoutApiResult.Success) {
                layoutRevisions[sanitizedName] = latest.data.revision
                saveToCache(profile, sanitizedName, latest.data)
            }
            return LayoutApiResult.Success(Unit)
        }
        
        return when (publishResult) {
            is LayoutApiResult.NotFound -> LayoutApiResult.NotFound
            is LayoutApiResult.Unauthorized -> LayoutApiResult.Unauthorized
            is LayoutApiResult.Error -> LayoutApiResult.Error(publishResult.code, publishResult.message)
            is LayoutApiResult.Exception -> LayoutApiResult.Exception(publishResult.e)
            else -> LayoutApiResult.Error(-1, "Unknown error")
        }
    }

    /**
     * The database entry is synced and marked active before the settings store records its name.
     */
    private suspend fun applyLayoutToSystem(name: String, layout: LayoutExport) {
        launcherRepository.syncLayout(layout, makeActive = true, nameOverride = name, layoutSource = "server")
        settingsRepository.setActiveLayoutName(name)
    }

    /**
     * Write and encode errors are printed and swallowed, so a failed disk write never turns a
     * server success into a failure.
     */
    private fun saveRawLayout(name: String, layout: LayoutExport) {
        try {
            val localFile = File(layoutDir, "$name.json")
            val content = LauncherJson.json.encodeToString(LayoutExport.serializer(), layout)
            localFile.writeText(content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Spaces become underscores before filtering, then anything other than a letter, digit, '_' or
     * '-' is removed, the result is cut to 100 characters, and a blank result becomes "default".
     * Example: "My Layout #2!" gives "My_Layout_#2!", then "My_Layout_2"; "!!!" gives "default".
     */
    private fun sanitizeLayoutName(name: String): String {
        return name.replace(" ", "_").filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(100).ifBlank { "default" }
    }

    /**
     * Returns null for a missing file and also for one that cannot be read or parsed.
     */
    private fun loadRawLayout(name: String): LayoutExport? {
        val localFile = File(layoutDir, "$name.json")
        if (localFile.exists()) {
            return try {
                val content = localFile.readText()
                LauncherJson.json.decodeFromString(LayoutExport.serializer(), content)
            } catch (e: Exception) { null }
        }
        return null
    }

    private fun saveToCache(profile: String, name: String, response: LayoutServerResponse) {
        try {
            // The file name joins the profile and sanitized name with an underscore: "car" and
            // "My_Layout" give car_My_Layout.json.
            val cacheFile = File(cacheDir, "${profile}_$name.json")
            cacheFile.writeText(LauncherJson.json.encodeToString(LayoutServerResponse.serializer(), response))
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Returns null for a missing or unparsable file, and loadLayout then falls back to the raw
     * layout file.
     */
    private fun loadFromCache(profile: String, name: String): LayoutServerResponse? {
        val cacheFile = File(cacheDir, "${profile}_$name.json")
        if (cacheFile.exists()) {
            return try {
                LauncherJson.json.decodeFromString(LayoutServerResponse.serializer(), cacheFile.readText())
            } catch (e: Exception) { null }
        }
        return null
    }
}
