package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.obd.model.VehicleProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the profile editor screen.
 *
 * Lifecycle:
 * - [load] fetches the matching profile from the repository and copies it into
 *   [_draft]. The UI binds its controls to [draft] and calls [updateDraft] on
 *   every change.
 * - [save] invokes [SettingsRepository.saveProfile] with the up-to-date draft.
 *
 * The draft is held in memory only; unsaved changes are lost if the process is killed.
 */
class ProfileEditorViewModel(
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _draft = MutableStateFlow<VehicleProfile?>(null)

    /** The profile currently being edited. Null while loading. */
    val draft: StateFlow<VehicleProfile?> = _draft.asStateFlow()

    /**
     * Load the profile with [profileId] into [draft], falling back to the generic default
     * profile if none matches.
     */
    fun load(profileId: String) {
        viewModelScope.launch {
            // first() takes one snapshot, so later repository changes never reach the draft.
            // Calling load again replaces the draft and drops unsaved edits.
            val profiles = settingsRepository.getAllProfiles().first()
            _draft.value = profiles.find { it.id == profileId }
                ?: VehicleProfile.genericDefault
        }
    }

    /**
     * Apply a mutation to the current draft.
     * No-op if [draft] is null (profile not yet loaded).
     */
    fun updateDraft(transform: (VehicleProfile) -> VehicleProfile) {
        val current = _draft.value ?: return
        _draft.value = transform(current)
    }

    /**
     * Persist the current [draft] to the repository.
     * No-op if [draft] is null (profile not yet loaded).
     *
     * @param onDone Called after the save completes.
     */
    fun save(onDone: () -> Unit) {
        // The draft is captured here, so edits made while the save runs are not part of this save.
        val profile = _draft.value ?: return
        viewModelScope.launch {
            settingsRepository.saveProfile(profile)
            // Skipped if saveProfile throws or the ViewModel is cleared before the save finishes.
            onDone()
        }
    }
}
