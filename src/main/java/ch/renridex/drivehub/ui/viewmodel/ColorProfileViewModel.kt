/*
 * Backs the color profile list and editor screens. It merges the built-in profiles with the
 * repository's custom ones into one observable list, and it holds a single editable draft. Callers
 * fill the draft with load, change it through updateDraft, and then call save. Server calls check
 * the Pro entitlement first, target the default server profile, and report outcomes through
 * callbacks as Result values instead of throwing. All work runs in viewModelScope, so it is
 * cancelled when the view model is cleared.
 */
package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ch.renridex.drivehub.data.remote.ProfileApiResult
import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.data.repository.ProfileRepository
import ch.renridex.drivehub.data.sync.SyncManager
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.data.remote.LayoutConfig

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ColorProfileViewModel(
    private val repository: ColorProfileRepository,
    private val syncManager: SyncManager,
    private val profileRepository: ProfileRepository,
    private val entitlementManager: EntitlementManager,
) : ViewModel() {

    /**
     * Built-ins always come first, before custom profiles. Until the repository emits, the list
     * holds only the built-ins, and collection stops five seconds after the last subscriber
     * leaves.
     */
    val allProfiles: StateFlow<List<ColorProfile>> = repository.customProfiles
        .map { custom -> ColorProfile.builtIn + custom }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ColorProfile.builtIn)

    /**
     * Null means nothing has been loaded yet, or the requested id was not found.
     */
    private val _draft = MutableStateFlow<ColorProfile?>(null)
    val draft: StateFlow<ColorProfile?> = _draft.asStateFlow()

    fun load(id: String) {
        viewModelScope.launch {
            // The literal id "new" starts a fresh draft from the default profile with a random
            // UUID instead of looking anything up.
            if (id == "new") {
                _draft.value = ColorProfile.DEFAULT.copy(
                    id = UUID.randomUUID().toString(),
                    name = "New Profile"
                )
            } else {
                val existing = repository.getProfile(id)
                // An unknown id leaves the previous draft in place, so the editor may keep showing
                // an earlier profile.
                if (existing != null) _draft.value = existing
            }
        }
    }

    fun updateDraft(transform: (ColorProfile) -> ColorProfile) {
        // A transform applied while the draft is null is skipped, and the draft stays null.
        _draft.value = _draft.value?.let(transform)
    }

    fun save(onDone: () -> Unit) {
        viewModelScope.launch {
            val currentDraft = _draft.value ?: return@launch
            // If it's a built-in being edited, copy it
            val profileToSave = if (ColorProfile.builtIn.any { it.id == currentDraft.id }) {
                // Built-ins are never overwritten in place. Saving an edited built-in named
                // "Night" stores a new custom profile "Night (Copy)" with a fresh id.
                currentDraft.copy(
                    id = UUID.randomUUID().toString(),
                    name = "${currentDraft.name} (Copy)"
                )
            } else {
                currentDraft
            }
            repository.saveProfile(profileToSave)
            // onDone runs only after the save call returns. If the draft was null, onDone is never
            // called.
            onDone()
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            repository.deleteProfile(id)
        }
    }

    /**
     * The new id is returned before the save coroutine finishes, so a lookup by that id straight
     * away can miss the profile.
     */
    fun duplicate(profile: ColorProfile): String {
        val newId = UUID.randomUUID().toString()
        val copy = profile.copy(
            id = newId,
            name = "${profile.name} (Copy)",
        )
        viewModelScope.launch {
            repository.saveProfile(copy)
        }
        return newId
    }

    fun pushColorProfilesToCar() {
        viewModelScope.launch { syncManager.pushColorProfiles() }
    }

    // --- Server sync ---

    fun syncFromServer(onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // The callback receives whether the published profiles of the default server profile
            // were pulled.
            val success = profileRepository.syncPublishedColorProfiles(LayoutConfig.DEFAULT_PROFILE)
            onResult(success)
        }
    }

    fun uploadProfile(profile: ColorProfile, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            // Reads the entitlement once; later changes do not affect this call.
            val isPro = entitlementManager.isPro().first()
            if (!isPro) {
                onResult(Result.failure(ProRequiredException("Remote Color Profile Sync")))
                return@launch
            }
            // The remote draft is addressed by server profile and name, not by id.
            val result = profileRepository.saveColorDraft(LayoutConfig.DEFAULT_PROFILE, profile.name, profile)
            // Only Success becomes a success. Every other variant becomes a failure carrying a
            // fixed message, the server message or the original exception.
            when (result) {
                is ProfileApiResult.Success -> onResult(Result.success(Unit))
                is ProfileApiResult.Conflict -> onResult(Result.failure(Exception("Revision conflict")))
                is ProfileApiResult.Unauthorized -> onResult(Result.failure(Exception("Unauthorized")))
                is ProfileApiResult.Error -> onResult(Result.failure(Exception(result.message)))
                is ProfileApiResult.Exception -> onResult(Result.failure(result.e))
                else -> onResult(Result.failure(Exception("Unknown error")))
            }
        }
    }

    fun publishProfile(name: String, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val isPro = entitlementManager.isPro().first()
            if (!isPro) {
                onResult(Result.failure(ProRequiredException("Remote Color Profile Sync")))
                return@launch
            }
            // Matches by name and takes the first hit, so a custom profile named like a built-in
            // resolves to the built-in.
            val currentProfile = allProfiles.first().find { it.name == name } ?: run {
                onResult(Result.failure(Exception("Profile not found")))
                return@launch
            }
            // First push draft, then publish
            val draftResult = profileRepository.saveColorDraft(LayoutConfig.DEFAULT_PROFILE, name, currentProfile)
            if (draftResult !is ProfileApiResult.Success) {
                // Success cannot occur here but keeps the when exhaustive. An exception without a
                // message yields null, which falls back to "Failed to save draft".
                val error = when (draftResult) {
                    is ProfileApiResult.Error -> draftResult.message
                    is ProfileApiResult.Exception -> draftResult.e.message
                    is ProfileApiResult.Conflict -> "Revision conflict"
                    is ProfileApiResult.Unauthorized -> "Unauthorized"
                    is ProfileApiResult.NotFound -> "Not found"
                    is ProfileApiResult.Success -> null
                }
                // An Unauthorized draft result reports the same device-registration message as an
                // unauthorized publish.
                if (draftResult is ProfileApiResult.Unauthorized) {
                    onResult(Result.failure(Exception("Saved as draft only (no device registration). Publish requires registration.")))
                } else {
                    onResult(Result.failure(Exception(error ?: "Failed to save draft")))
                }
                return@launch
            }
            // Publishes the draft stored under the same name, only after that draft was saved.
            val result = profileRepository.publishColorDraft(LayoutConfig.DEFAULT_PROFILE, name)
            when (result) {
                is ProfileApiResult.Success -> onResult(Result.success(Unit))
                is ProfileApiResult.NotFound -> onResult(Result.failure(Exception("Draft not found")))
                is ProfileApiResult.Unauthorized -> onResult(Result.failure(Exception("Saved as draft only (no device registration). Publish requires registration.")))
                is ProfileApiResult.Error -> onResult(Result.failure(Exception(result.message)))
                is ProfileApiResult.Exception -> onResult(Result.failure(result.e))
                else -> onResult(Result.failure(Exception("Unknown error")))
            }
        }
    }
}
