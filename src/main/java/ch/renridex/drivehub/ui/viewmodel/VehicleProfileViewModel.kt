/*
 * Exposes the stored vehicle profiles to the UI and turns user actions into repository calls, each
 * launched as a coroutine in viewModelScope. Local state comes from SettingsRepository as two
 * StateFlows. Duplicate, upload and publish each read the Pro status from EntitlementManager once
 * before acting. Remote calls go through ProfileRepository against LayoutConfig.DEFAULT_PROFILE,
 * and outcomes reach the caller only through the optional onResult callbacks.
 */
package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.remote.ProfileApiResult
import ch.renridex.drivehub.data.repository.ProfileRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.obd.model.VehicleProfile
import ch.renridex.drivehub.data.remote.LayoutConfig
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VehicleProfileViewModel(
    private val settingsRepository: SettingsRepository,
    private val entitlementManager: EntitlementManager,
    private val profileRepository: ProfileRepository,
) : ViewModel() {
    /**
     * Stays active for 5 seconds after the last collector leaves, so a short gap in collection
     * does not restart the upstream. Emits an empty list until the repository's first value
     * arrives.
     */
    val allProfiles: StateFlow<List<VehicleProfile>> =
        settingsRepository.getAllProfiles()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * "generic" is only the value shown before the repository emits.
     */
    val activeProfileId: StateFlow<String> =
        settingsRepository.getActiveProfileId()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "generic")

    /**
     * Fire-and-forget: no result is reported, and the new id arrives through activeProfileId.
     */
    fun selectProfile(id: String) {
        viewModelScope.launch { settingsRepository.setActiveProfileId(id) }
    }

    fun deleteProfile(id: String) {
        viewModelScope.launch { settingsRepository.deleteProfile(id) }
    }

    fun duplicateProfile(
        profile: VehicleProfile,
        onResult: (Result<String>) -> Unit = {},
    ) {
        viewModelScope.launch {
            // Takes one snapshot and drops every profile whose id matches a built-in, so only
            // custom profiles count toward the quota.
            val current = settingsRepository.getAllProfiles().first().filterNot { existing ->
                VehicleProfile.builtIn.any { it.id == existing.id }
            }
            val pro = entitlementManager.isPro().first()
            // Free users may keep at most one custom profile
            if (!pro && current.size >= 1) {
                onResult(
                    Result.failure(
                        QuotaExceededException(
                            1,
                            "custom vehicle profiles",
                        ),
                    ),
                )
                return@launch
            }

            // A fresh random id keeps the copy from overwriting the source. The name gains a
            // suffix, so "Golf" becomes "Golf (Copy)".
            val newId = UUID.randomUUID().toString()
            settingsRepository.saveProfile(
                profile.copy(
                    id = newId,
                    name = "${profile.name} (Copy)",
                ),
            )
            onResult(Result.success(newId))
        }
    }

    fun syncFromServer(onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // The repository's Boolean is passed to the callback unchanged.
            val success = profileRepository.syncPublishedVehicleProfiles(LayoutConfig.DEFAULT_PROFILE)
            onResult(success)
        }
    }

    fun uploadProfile(profile: VehicleProfile, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val pro = entitlementManager.isPro().first()
            if (!pro) {
                onResult(Result.failure(ProRequiredException("Remote Vehicle Profile Sync")))
                return@launch
            }

            // The draft is saved under the profile's name, not its id.
            val result = profileRepository.saveVehicleDraft(LayoutConfig.DEFAULT_PROFILE, profile.name, profile)
            // The else branch catches any variant not listed here, NotFound among them.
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
            val pro = entitlementManager.isPro().first()
            if (!pro) {
                onResult(Result.failure(ProRequiredException("Remote Vehicle Profile Sync")))
                return@launch
            }

            val currentProfiles = settingsRepository.getAllProfiles().first()
            // Looks the profile up by name, so the first profile with that name is the one saved
            // and published.
            val profile = currentProfiles.find { it.name == name } ?: run {
                onResult(Result.failure(Exception("Profile not found")))
                return@launch
            }

            val saveResult = profileRepository.saveVehicleDraft(LayoutConfig.DEFAULT_PROFILE, name, profile)
            // No else branch here, so every result variant must be listed. Only Success yields
            // null.
            val saveError = when (saveResult) {
                is ProfileApiResult.Success -> null
                is ProfileApiResult.Error -> saveResult.message
                is ProfileApiResult.Exception -> saveResult.e.message
                is ProfileApiResult.Conflict -> "Revision conflict"
                is ProfileApiResult.Unauthorized -> "Unauthorized"
                is ProfileApiResult.NotFound -> "Not found"
            }

            // Checked before the generic failure below, so an Unauthorized result gets the
            // registration message instead of the plain "Unauthorized" text.
            if (saveResult is ProfileApiResult.Unauthorized) {
                onResult(Result.failure(Exception("Saved as draft only (no device registration). Publish requires registration.")))
                return@launch
            }

            if (saveResult !is ProfileApiResult.Success) {
                // The fallback covers an Exception whose message is null, which would otherwise
                // give an empty error.
                onResult(Result.failure(Exception(saveError ?: "Failed to save draft")))
                return@launch
            }

            // Publishing runs only after the draft save succeeded, and it targets the draft by the
            // same name.
            val publishResult = profileRepository.publishVehicleDraft(LayoutConfig.DEFAULT_PROFILE, name)
            when (publishResult) {
                is ProfileApiResult.Success -> onResult(Result.success(Unit))
                is ProfileApiResult.NotFound -> onResult(Result.failure(Exception("Draft not found")))
                is ProfileApiResult.Unauthorized -> onResult(Result.failure(Exception("Saved as draft only (no device registration). Publish requires registration.")))
                is ProfileApiResult.Error -> onResult(Result.failure(Exception(publishResult.message)))
                is ProfileApiResult.Exception -> onResult(Result.failure(publishResult.e))
                else -> onResult(Result.failure(Exception("Unknown error")))
            }
        }
    }
}
