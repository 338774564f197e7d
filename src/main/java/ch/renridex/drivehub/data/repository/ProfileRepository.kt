/*
 * Keeps vehicle and color profiles in step between a remote profile server and on-device files.
 * Sync methods list published profiles, fetch each one, replace the server-sourced entries in the
 * vehicle or color repository, and write each fetched body twice: once as raw profile JSON and
 * once as the full cached server response. Load methods read those files back, cache first, so
 * profiles stay usable without the network after a sync. Draft-save and publish methods send edits
 * with an access token and, on success, refresh the same two files. All names pass through
 * sanitizeProfileName, so file names and server paths line up.
 */
package ch.renridex.drivehub.data.repository

import android.content.Context
import ch.renridex.drivehub.data.remote.LayoutAuthRepository
import ch.renridex.drivehub.data.remote.ProfileApiClient
import ch.renridex.drivehub.data.remote.ProfileApiResult
import ch.renridex.drivehub.data.remote.ProfileServerResponse
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * The vehicle and color halves are parallel copies that differ only in the type string sent to the
 * API, the serializer, the backing repository and the directories used.
 */
class ProfileRepository(
    private val context: Context,
    private val apiClient: ProfileApiClient,
    private val vehicleProfileRepository: VehicleProfileRepository,
    private val colorProfileRepository: ColorProfileRepository,
    private val settingsRepository: SettingsRepository,
    private val authRepository: LayoutAuthRepository
) {
    /**
     * Each cache file holds a whole ProfileServerResponse, keyed by namespace and name; raw
     * profile JSON lives in separate directories created on first write.
     */
    private val vehicleCacheDir = File(context.filesDir, "vehicle_profile_cache")
    private val colorCacheDir = File(context.filesDir, "color_profile_cache")

    init {
        // Created up front because the cache writers call writeText directly and do not create
        // parent directories, unlike the raw writers.
        if (!vehicleCacheDir.exists()) vehicleCacheDir.mkdirs()
        if (!colorCacheDir.exists()) colorCacheDir.mkdirs()
    }

    // --- Vehicle Profiles ---

    suspend fun syncPublishedVehicleProfiles(profile: String = "default"): Boolean {
        // Returns false both when the listing call is not Success and when anything throws;
        // cancellation is rethrown so coroutine cancellation still propagates.
        try {
            val result = apiClient.getPublishedProfiles("vehicle", profile)
            if (result is ProfileApiResult.Success) {
                val listItems = result.data.profiles
                val serverProfileNames = listItems.map { sanitizeProfileName(it.name) }

                // Snapshot taken before the server entries are deleted below; it keeps every
                // stored profile whose id matches no built-in profile, so those can be restored
                // afterwards.
                val existingProfiles = vehicleProfileRepository.allProfiles.first()
                val localOnlyProfiles = existingProfiles.filter { local ->
                    VehicleProfile.builtIn.none { it.id == local.id }
                }

                val mappedProfiles = mutableListOf<VehicleProfile>()

                for (item in listItems) {
                    val localName = sanitizeProfileName(item.name)
                    // The request uses the server's original name while files use the sanitized
                    // name; items whose fetch fails or whose content will not parse are skipped
                    // and so are absent after the replacement below.
                    val fetchResponse = apiClient.getPublishedProfile("vehicle", profile, item.name)
                    if (fetchResponse is ProfileApiResult.Success) {
                        val parsed = deserializeVehicleProfile(fetchResponse.data.content)
                        if (parsed != null) {
                            // The server's profileId replaces the id from the content, so
                            // repository entries are keyed by server id.
                            val remoteProfile = parsed.copy(id = item.profileId)
                            mappedProfiles.add(remoteProfile)
                            saveRawVehicleProfile(localName, fetchResponse.data.content)
                            saveToVehicleCache(profile, localName, fetchResponse.data)
                        }
                    }
                }

                // Delete must come before save so that stale server entries disappear; if the save
                // throws, the catch returns false and server profiles stay missing until a later
                // sync succeeds.
                vehicleProfileRepository.deleteAllServerProfiles()
                vehicleProfileRepository.saveAllProfiles(mappedProfiles, "SERVER")

                // Re-save local profiles either when unmatched by the server list, or when active
                for (local in localOnlyProfiles) {
                    val isActive = settingsRepository.getActiveProfileId().first() == local.id
                    val conflicts = mappedProfiles.any { it.name == local.name || it.id == local.id }
                    // Example: a local profile named "Golf" with id "x", while the server also has
                    // a "Golf", conflicts and is skipped, unless the active profile id is "x", in
                    // which case it is re-saved as LOCAL anyway.
                    if (!conflicts || isActive) {
                        vehicleProfileRepository.saveProfile(local, source = "LOCAL")
                    }
                }
                return true
            }
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Always looks in the "default" namespace cache, whatever namespace was synced. If a cache
     * file exists but its content fails to parse, this returns null without trying the raw file.
     */
    suspend fun loadVehicleProfile(name: String): VehicleProfile? {
        val sanitized = sanitizeProfileName(name)
        val cached = loadFromVehicleCache("default", sanitized)
        if (cached != null) {
            return deserializeVehicleProfile(cached.content)
        }
        val raw = loadRawVehicleProfile(sanitized)
        if (raw != null) {
            return deserializeVehicleProfile(raw)
        }
        return null
    }

    suspend fun saveVehicleDraft(profile: String, name: String, vehicleProfile: VehicleProfile): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitized = sanitizeProfileName(name)
        // Without a token the draft lookup is skipped and the revision falls to 0, but saveDraft
        // is still called with that token.
        val draftResult = if (token.isNullOrBlank()) ProfileApiResult.NotFound
        else {
            val res = apiClient.getDraftProfile("vehicle", profile, sanitized, token)
            // With no draft yet, the published copy supplies the revision. Example: draft NotFound
            // and published revision 7 gives payload revision 7; any other non-Success result
            // gives 0.
            if (res is ProfileApiResult.NotFound) apiClient.getPublishedProfile("vehicle", profile, sanitized) else res
        }
        val revision = if (draftResult is ProfileApiResult.Success) draftResult.data.revision else 0L
        // profileId joins namespace and sanitized name with a hyphen, e.g. "default" and "My_Car"
        // give "default-My_Car".
        val payload = ProfileServerResponse(
            profileId = "$profile-$sanitized",
            profile = profile,
            name = sanitized,
            revision = revision,
            updatedAt = java.time.Instant.now().toString(),
            updatedBy = "android-app",
            content = serializeVehicleProfile(vehicleProfile)
        )

        // On success the body returned by the server, not the local payload, is written to both
        // files.
        val res = apiClient.saveDraft("vehicle", profile, sanitized, payload, token)
        // Results are re-wrapped as ProfileApiResult<Unit>; NotFound and any other variant fall to
        // the else branch as Error(-1).
        when (res) {
            is ProfileApiResult.Success -> {
                saveRawVehicleProfile(sanitized, res.data.content)
                saveToVehicleCache(profile, sanitized, res.data)
                return ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.Conflict -> return ProfileApiResult.Conflict
            is ProfileApiResult.Unauthorized -> return ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> return ProfileApiResult.Error(res.code, res.message)
            is ProfileApiResult.Exception -> return ProfileApiResult.Exception(res.e)
            else -> return ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    suspend fun publishVehicleDraft(profile: String, name: String): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitized = sanitizeProfileName(name)
        // Unlike draft saving, publishing fails fast with Unauthorized when no token is available.
        if (token.isNullOrBlank()) return ProfileApiResult.Unauthorized

        val pubRes = apiClient.publishDraft("vehicle", profile, sanitized, token)
        when (pubRes) {
            is ProfileApiResult.Success -> {
                // The published copy is fetched again to refresh local files; if that fetch fails
                // the method still returns Success and the files keep their earlier content.
                val publishedData = apiClient.getPublishedProfile("vehicle", profile, sanitized)
                if (publishedData is ProfileApiResult.Success) {
                    saveToVehicleCache(profile, sanitized, publishedData.data)
                    saveRawVehicleProfile(sanitized, publishedData.data.content)
                }
                return ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.NotFound -> return ProfileApiResult.NotFound
            is ProfileApiResult.Unauthorized -> return ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> return ProfileApiResult.Error(pubRes.code, pubRes.message)
            is ProfileApiResult.Exception -> return ProfileApiResult.Exception(pubRes.e)
            else -> return ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    // --- Color Profiles ---

    suspend fun syncPublishedColorProfiles(profile: String = "default"): Boolean {
        // Same flow as the vehicle sync, except that no local profiles are snapshotted or re-saved
        // after the server entries are replaced.
        try {
            val result = apiClient.getPublishedProfiles("color", profile)
            if (result is ProfileApiResult.Success) {
                val listItems = result.data.profiles
                val mappedProfiles = mutableListOf<ColorProfile>()

                for (item in listItems) {
                    val localName = sanitizeProfileName(item.name)
                    val fetchResponse = apiClient.getPublishedProfile("color", profile, item.name)
                    if (fetchResponse is ProfileApiResult.Success) {
                        val parsed = deserializeColorProfile(fetchResponse.data.content)
                        if (parsed != null) {
                            val remoteProfile = parsed.copy(id = item.profileId)
                            mappedProfiles.add(remoteProfile)
                            saveRawColorProfile(localName, fetchResponse.data.content)
                            saveToColorCache(profile, localName, fetchResponse.data)
                        }
                    }
                }

                colorProfileRepository.deleteAllServerProfiles()
                colorProfileRepository.saveAllProfiles(mappedProfiles, "SERVER")
                return true
            }
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Same lookup order as loadVehicleProfile: the "default" cache file first, then the raw file,
     * with a cached but unparseable entry giving null.
     */
    suspend fun loadColorProfile(name: String): ColorProfile? {
        val sanitized = sanitizeProfileName(name)
        val cached = loadFromColorCache("default", sanitized)
        if (cached != null) {
            return deserializeColorProfile(cached.content)
        }
        val raw = loadRawColorProfile(sanitized)
        if (raw != null) {
            return deserializeColorProfile(raw)
        }
        return null
    }

    /**
     * Mirrors saveVehicleDraft, including the draft-then-published revision lookup and the save
     * attempt without a token.
     */
    suspend fun saveColorDraft(profile: String, name: String, colorProfile: ColorProfile): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitized = sanitizeProfileName(name)
        val draftResult = if (token.isNullOrBlank()) ProfileApiResult.NotFound
        else {
            val res = apiClient.getDraftProfile("color", profile, sanitized, token)
            if (res is ProfileApiResult.NotFound) apiClient.getPublishedProfile("color", profile, sanitized) else res
        }
        val revision = if (draftResult is ProfileApiResult.Success) draftResult.data.revision else 0L
        val payload = ProfileServerResponse(
            profileId = "$profile-$sanitized",
            profile = profile,
            name = sanitized,
            revision = revision,
            updatedAt = java.time.Instant.now().toString(),
            updatedBy = "android-app",
            content = serializeColorProfile(colorProfile)
        )

        val res = apiClient.saveDraft("color", profile, sanitized, payload, token)
        when (res) {
            is ProfileApiResult.Success -> {
                saveRawColorProfile(sanitized, res.data.content)
                saveToColorCache(profile, sanitized, res.data)
                return ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.Conflict -> return ProfileApiResult.Conflict
            is ProfileApiResult.Unauthorized -> return ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> return ProfileApiResult.Error(res.code, res.message)
            is ProfileApiResult.Exception -> return ProfileApiResult.Exception(res.e)
            else -> return ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    /**
     * Mirrors publishVehicleDraft: token required, then publish, then a refetch that updates files
     * only when it succeeds.
     */
    suspend fun publishColorDraft(profile: String, name: String): ProfileApiResult<Unit> {
        val token = authRepository.getAccessToken()
        val sanitized = sanitizeProfileName(name)
        if (token.isNullOrBlank()) return ProfileApiResult.Unauthorized

        val pubRes = apiClient.publishDraft("color", profile, sanitized, token)
        when (pubRes) {
            is ProfileApiResult.Success -> {
                val publishedData = apiClient.getPublishedProfile("color", profile, sanitized)
                if (publishedData is ProfileApiResult.Success) {
                    saveToColorCache(profile, sanitized, publishedData.data)
                    saveRawColorProfile(sanitized, publishedData.data.content)
                }
                return ProfileApiResult.Success(Unit)
            }
            is ProfileApiResult.NotFound -> return ProfileApiResult.NotFound
            is ProfileApiResult.Unauthorized -> return ProfileApiResult.Unauthorized
            is ProfileApiResult.Error -> return ProfileApiResult.Error(pubRes.code, pubRes.message)
            is ProfileApiResult.Exception -> return ProfileApiResult.Exception(pubRes.e)
            else -> return ProfileApiResult.Error(-1, "Unknown error")
        }
    }

    // --- Helpers ---

    private fun sanitizeProfileName(name: String): String {
        // Spaces become underscores, then only letters, digits, '_' and '-' survive, truncated to
        // 100 chars. Examples: "My Car #2" gives "My_Car_2"; "!!!" filters to empty and becomes
        // "profile"; "   " becomes "___", which is not blank and is kept.
        return name.replace(" ", "_").filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(100).ifBlank { "profile" }
    }

    private fun serializeVehicleProfile(profile: VehicleProfile): JsonObject {
        // Encodes with the shared LauncherJson settings, then re-parses into a JsonObject because
        // the API payload carries content as a JSON object.
        val jsonString = LauncherJson.json.encodeToString(VehicleProfile.serializer(), profile)
        return Json.parseToJsonElement(jsonString) as JsonObject
    }

    private fun deserializeVehicleProfile(element: JsonObject): VehicleProfile? {
        return try {
            // Decodes by round-tripping the object through a string; any decoding failure yields
            // null, which callers treat as an unusable profile.
            LauncherJson.json.decodeFromString(VehicleProfile.serializer(), element.toString())
        } catch (e: Exception) {
            null
        }
    }

    private fun serializeColorProfile(profile: ColorProfile): JsonObject {
        val jsonString = LauncherJson.json.encodeToString(ColorProfile.serializer(), profile)
        return Json.parseToJsonElement(jsonString) as JsonObject
    }

    private fun deserializeColorProfile(element: JsonObject): ColorProfile? {
        return try {
            LauncherJson.json.decodeFromString(ColorProfile.serializer(), element.toString())
        } catch (e: Exception) {
            null
        }
    }

    private fun saveRawVehicleProfile(name: String, content: JsonObject) {
        try {
            // The path uses only the name, so same-named profiles from different namespaces share
            // one raw file and the last write wins.
            val file = File(context.filesDir, "vehicle_profiles/$name.json")
            // The raw directory is created here on demand, since init only creates the cache
            // directories.
            file.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // Write failures are printed and swallowed, so callers carry on as if the save had
            // worked.
            file.writeText(content.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRawVehicleProfile(name: String): JsonObject? {
        val file = File(context.filesDir, "vehicle_profiles/$name.json")
        if (!file.exists()) return null
        return try {
            // Unreadable text, or JSON that is not an object (failing the cast), gives null
            // instead of throwing.
            Json.parseToJsonElement(file.readText()) as JsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun saveToVehicleCache(profile: String, name: String, response: ProfileServerResponse) {
        try {
            // The cache name includes the namespace, e.g. "default_My_Car.json", unlike the raw
            // file path.
            val file = File(vehicleCacheDir, "${profile}_${name}.json")
            file.writeText(LauncherJson.json.encodeToString(ProfileServerResponse.serializer(), response))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromVehicleCache(profile: String, name: String): ProfileServerResponse? {
        val file = File(vehicleCacheDir, "${profile}_${name}.json")
        if (!file.exists()) return null
        return try {
            // A file that no longer matches ProfileServerResponse decodes to null, which
            // loadVehicleProfile treats as a hit with unusable content.
            LauncherJson.json.decodeFromString(ProfileServerResponse.serializer(), file.readText())
        } catch (e: Exception) {
            null
        }
    }

    private fun saveRawColorProfile(name: String, content: JsonObject) {
        try {
            // Same single-name path as the vehicle raw file, so namespaces again share one file
            // per name.
            val file = File(context.filesDir, "color_profiles/$name.json")
            file.parentFile?.let { if (!it.exists()) it.mkdirs() }
            file.writeText(content.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRawColorProfile(name: String): JsonObject? {
        val file = File(context.filesDir, "color_profiles/$name.json")
        if (!file.exists()) return null
        return try {
            // Same null-on-failure rule as loadRawVehicleProfile, including non-object JSON.
            Json.parseToJsonElement(file.readText()) as JsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun saveToColorCache(profile: String, name: String, response: ProfileServerResponse) {
        try {
            // Keyed as namespace_name.json inside colorCacheDir, which init has already created.
            val file = File(colorCacheDir, "${profile}_${name}.json")
            file.writeText(LauncherJson.json.encodeToString(ProfileServerResponse.serializer(), response))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromColorCache(profile: String, name: String): ProfileServerResponse? {
        val file = File(colorCacheDir, "${profile}_${name}.json")
        if (!file.exists()) return null
        return try {
            // Returns null on decode failure, so loadColorProfile returns null without reaching
            // the raw file.
            LauncherJson.json.decodeFromString(ProfileServerResponse.serializer(), file.readText())
        } catch (e: Exception) {
            null
        }
    }
}
