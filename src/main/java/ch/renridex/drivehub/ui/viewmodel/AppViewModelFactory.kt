/*
 * Builds the app's view models, taking every dependency from the application's container instead
 * of creating any itself. create tests the requested class against each known view model type in a
 * fixed order and returns a new instance of the first one that fits, built with the container
 * members that type's constructor asks for. A class that matches none of the checks makes it throw
 * instead of returning anything. The framework calls create only when it has no instance of that
 * class cached, so each view model here is built once per owner.
 */
package ch.renridex.drivehub.ui.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.media.plex.PlexViewModel
import ch.renridex.drivehub.ui.triggers.TriggersViewModel
import ch.renridex.drivehub.ui.triplog.TripLogViewModel

class AppViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast requires the Application handed to this factory to be a DriveHubApplication;
        // any other Application type fails here with ClassCastException before any class check
        // runs.
        val container = (application as DriveHubApplication).container
        
        // isAssignableFrom is true when modelClass is LauncherViewModel or one of its supertypes.
        // So checks run top to bottom and the first true one wins; for example, a request for
        // ViewModel::class.java itself matches here and gets a LauncherViewModel.
        if (modelClass.isAssignableFrom(LauncherViewModel::class.java)) {
            // The unchecked cast to T holds because the check above proved T is this class or a
            // supertype of it; the other branches rely on the same reasoning.
            return LauncherViewModel(
                application = application,
                repository = container.launcherRepository,
                settingsRepository = container.settingsRepository,
                layoutRepository = container.layoutRepository,
                mediaManager = container.mediaManager,
                radioRepository = container.radioRepository,
                tvRepository = container.tvRepository,
                videoRepository = container.videoRepository,
                plexRepository = container.plexRepository,
                obdRepository = container.obdRepository,
                voiceCommandManager = container.voiceCommandManager
            ) as T
        }
        
        // Unlike the launcher and settings view models, this one gets no Application, only
        // repositories and managers, including CAN bus and telemetry access.
        if (modelClass.isAssignableFrom(ElementEditorViewModel::class.java)) {
            return ElementEditorViewModel(
                repository = container.launcherRepository,
                radioRepository = container.radioRepository,
                tvRepository = container.tvRepository,
                videoRepository = container.videoRepository,
                mediaManager = container.mediaManager,
                obdRepository = container.obdRepository,
                canbusManager = container.canbusManager,
                colorProfileRepository = container.colorProfileRepository,
                telemetryRepository = container.telemetryRepository,
                settingsRepository = container.settingsRepository
            ) as T
        }
        
        // Settings gets the Application itself, with sync and entitlement managers, so it can
        // reach both app-level state and account-related services.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(
                application = application,
                settingsRepository = container.settingsRepository,
                telemetryRepository = container.telemetryRepository,
                syncManager = container.syncManager,
                entitlementManager = container.entitlementManager
            ) as T
        }

        // Several branches below share the same syncManager and entitlementManager from the
        // container, so their view models work against the same managers.
        if (modelClass.isAssignableFrom(TriggersViewModel::class.java)) {
            return TriggersViewModel(
                triggerRepository = container.triggerRepository,
                mediaManager = container.mediaManager,
                entitlementManager = container.entitlementManager
            ) as T
        }

        if (modelClass.isAssignableFrom(LayoutManagementViewModel::class.java)) {
            return LayoutManagementViewModel(
                repository = container.launcherRepository,
                layoutRepository = container.layoutRepository,
                settingsRepository = container.settingsRepository,
                syncManager = container.syncManager,
                entitlementManager = container.entitlementManager
            ) as T
        }

        if (modelClass.isAssignableFrom(GroupTemplateManagementViewModel::class.java)) {
            return GroupTemplateManagementViewModel(
                repository = container.groupTemplateRepository,
                syncRepository = container.groupTemplateSyncRepository,
                syncManager = container.syncManager,
                entitlementManager = container.entitlementManager
            ) as T
        }

        if (modelClass.isAssignableFrom(VehicleProfileViewModel::class.java)) {
            return VehicleProfileViewModel(
                settingsRepository = container.settingsRepository,
                entitlementManager = container.entitlementManager,
                profileRepository = container.profileRepository
            ) as T
        }

        if (modelClass.isAssignableFrom(ProfileEditorViewModel::class.java)) {
            return ProfileEditorViewModel(
                settingsRepository = container.settingsRepository
            ) as T
        }

        if (modelClass.isAssignableFrom(ColorProfileViewModel::class.java)) {
            return ColorProfileViewModel(
                repository = container.colorProfileRepository,
                syncManager = container.syncManager,
                profileRepository = container.profileRepository,
                entitlementManager = container.entitlementManager
            ) as T
        }

        if (modelClass.isAssignableFrom(PlexViewModel::class.java)) {
            return PlexViewModel(
                repository = container.plexRepository,
                settingsRepository = container.settingsRepository
            ) as T
        }

        // Trip logs need only their repository; the view model reads the log stream and deletes
        // entries through it.
        if (modelClass.isAssignableFrom(TripLogViewModel::class.java)) {
            return TripLogViewModel(
                tripLogRepository = container.tripLogRepository
            ) as T
        }
        
        // Reached only when no branch matched. The message includes the class name, so a view
        // model type with no branch here fails on its first request with a clear cause.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
