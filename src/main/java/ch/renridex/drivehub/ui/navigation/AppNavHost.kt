/*
 * Builds the app's navigation graph and wraps it in the theme. AppNavHost takes the application
 * object, makes one view-model factory from it and chooses dark or light colours from a stored
 * setting and the vehicle CAN-bus state. It then maps each route string to a screen. Screens move
 * between destinations by passing these same strings to the shared navController, and routes with
 * arguments read their values from the back-stack entry before the screen is composed. Radio and
 * TV push actions are launched on the container's applicationScope rather than a scope tied to the
 * composition.
 */
package ch.renridex.drivehub.ui.navigation

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.entitlement.ui.UpgradeScreen
import ch.renridex.drivehub.ui.elementeditor.ElementEditorScreen
import ch.renridex.drivehub.ui.launcher.LauncherScreen
import ch.renridex.drivehub.ui.layouts.LayoutManagementScreen
import ch.renridex.drivehub.ui.media.RadioStationEditorScreen
import ch.renridex.drivehub.ui.media.TvStationEditorScreen
import ch.renridex.drivehub.ui.media.VideoEditorScreen
import ch.renridex.drivehub.ui.settings.ColorProfileEditorScreen
import ch.renridex.drivehub.ui.settings.ColorProfileScreen
import ch.renridex.drivehub.ui.settings.ProfileEditorScreen
import ch.renridex.drivehub.ui.settings.SettingsAutomationScreen
import ch.renridex.drivehub.ui.settings.SettingsDiagnosticsScreen
import ch.renridex.drivehub.ui.settings.SettingsLayoutScreen
import ch.renridex.drivehub.ui.settings.SettingsMediaScreen
import ch.renridex.drivehub.ui.settings.SettingsPlexScreen
import ch.renridex.drivehub.ui.settings.SettingsScreen
import ch.renridex.drivehub.ui.settings.SettingsSdvcScreen
import ch.renridex.drivehub.ui.settings.SettingsServerScreen
import ch.renridex.drivehub.ui.settings.SettingsVehicleScreen
import ch.renridex.drivehub.ui.settings.SettingsVoiceScreen
import ch.renridex.drivehub.ui.settings.SettingsWeatherScreen
import ch.renridex.drivehub.ui.settings.VehicleProfileScreen
import ch.renridex.drivehub.ui.templates.GroupTemplateManagementScreen
import ch.renridex.drivehub.ui.theme.DriveHubTheme
import ch.renridex.drivehub.ui.triggers.TriggersScreen
import ch.renridex.drivehub.ui.triplog.TripLogDetailScreen
import ch.renridex.drivehub.ui.triplog.TripLogListScreen
import ch.renridex.drivehub.ui.triplog.TripLogViewModel
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import ch.renridex.drivehub.ui.viewmodel.ColorProfileViewModel
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import ch.renridex.drivehub.ui.viewmodel.ProfileEditorViewModel
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel
import ch.renridex.drivehub.ui.viewmodel.VehicleProfileViewModel
import kotlinx.coroutines.launch

@Composable
fun AppNavHost(homeTrigger: Int = 0) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application class is not DriveHubApplication, so
    // every route below depends on the manifest declaring it.
    val app = context.applicationContext as DriveHubApplication
    // A new factory object is made on each recomposition. viewModel() uses it only when no
    // instance exists yet in the current ViewModelStore, so existing view models are reused and
    // not rebuilt.
    val factory = AppViewModelFactory(app)

    val navController = rememberNavController()

    // Navigate back to the launcher whenever homeTrigger is bumped
    LaunchedEffect(homeTrigger) {
        // LaunchedEffect restarts whenever the key changes, and this guard skips the first run
        // with 0. Moving from 0 to 1, or from 1 to 2, navigates once per bump.
        if (homeTrigger > 0) {
            // The launcher is popped together with everything above it, then a single fresh
            // launcher is pushed. For example, the stack launcher → settings → settings_vehicle
            // becomes just launcher, so Back then leaves the graph.
            navController.navigate("launcher") {
                popUpTo("launcher") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // The same holder is passed to both launcher routes and to the element editor, so widgets
    // hosted there share one host.
    val widgetHostHolder = app.container.widgetHostHolder

    // Dark/light: forced by the light-mode setting, otherwise follows the vehicle lights or the system theme
    val lightMode by app.container.settingsRepository.getLightMode()
        .collectAsState(initial = "AUTO")
    val canbusState by app.container.canbusManager.state.collectAsState()
    // Any string other than "DAY" or "NIGHT", including "AUTO", falls to the last branch. In that
    // branch, vehicle lights being on forces dark even when the system theme is light.
    val isDark = when (lightMode) {
        "DAY"   -> false
        "NIGHT" -> true
        else    -> if (canbusState.isLightOn) true else isSystemInDarkTheme()
    }

    DriveHubTheme(darkTheme = isDark) {
    // The graph opens on "launcher". That same route is the target of the home navigation above.
    NavHost(navController = navController, startDestination = "launcher") {
        // Inside a composable destination, viewModel() is scoped to that back-stack entry. As a
        // result, "launcher" and "launcher_edit" each hold their own LauncherViewModel instance.
        composable("launcher") {
            val vm: LauncherViewModel = viewModel(factory = factory)
            LauncherScreen(vm, navController, widgetHostHolder)
        }
        composable("launcher_edit") {
            val vm: LauncherViewModel = viewModel(factory = factory)
            LauncherScreen(vm, navController, widgetHostHolder, editMode = true)
        }
        composable("layouts") {
            LayoutManagementScreen(
                navController, viewModel<LayoutManagementViewModel>(factory = factory)
            )
        }
        composable("group_templates") {
            GroupTemplateManagementScreen(
                navController, viewModel<GroupTemplateManagementViewModel>(factory = factory)
            )
        }
        composable("settings") {
            SettingsScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        // This editor is given repositories directly instead of a view model. The radio action
        // calls pushRadioStations with the application, and that call is not cancelled when this
        // destination leaves the composition.
        composable("radio_editor") {
            RadioStationEditorScreen(
                repository = app.container.radioRepository,
                settingsRepository = app.container.settingsRepository,
                onBack = { navController.popBackStack() },
                onRadioAction = {
                    app.container.applicationScope.launch { pushRadioStations(app) }
                }
            )
        }
        // Pushing TV stations to the car follows the same pattern as the radio editor, on the
        // application scope.
        composable("tv_editor") {
            TvStationEditorScreen(
                tvRepository = app.container.tvRepository,
                onBack = { navController.popBackStack() },
                onPushToCar = {
                    app.container.applicationScope.launch { pushTvStations(app) }
                }
            )
        }
        composable("video_editor") {
            VideoEditorScreen(app.container.videoRepository) { navController.popBackStack() }
        }
        composable("vehicle_profiles") {
            VehicleProfileScreen(
                viewModel<VehicleProfileViewModel>(factory = factory),
                navController
            )
        }
        composable(
            route = "profile_editor/{profileId}",
            arguments = listOf(navArgument("profileId") { type = NavType.StringType })
        ) { backStack ->
            val id = backStack.arguments?.getString("profileId") ?: return@composable
            ProfileEditorScreen(
                profileId = id,
                viewModel = viewModel<ProfileEditorViewModel>(factory = factory),
                navController = navController
            )
        }
        composable("color_profiles") {
            ColorProfileScreen(
                viewModel<ColorProfileViewModel>(factory = factory),
                navController
            )
        }
        // The list and editor routes both ask for ColorProfileViewModel. Because each is scoped to
        // its own back-stack entry, they get separate instances unless state is shared through
        // what the factory supplies.
        composable(
            route = "color_profile_editor/{profileId}",
            arguments = listOf(navArgument("profileId") { type = NavType.StringType })
        ) { backStack ->
            val id = backStack.arguments?.getString("profileId") ?: return@composable
            ColorProfileEditorScreen(
                profileId = id,
                viewModel = viewModel<ColorProfileViewModel>(factory = factory),
                navController = navController
            )
        }
        // layoutId and elementId are required path segments, while type and parentGroupId are
        // optional query parameters that default to null. For example, "element/7/abc" yields
        // layoutId 7, elementId "abc", type null and parentGroupId null, and
        // "element/7/abc?type=x" sets only type.
        composable(
            route = "element/{layoutId}/{elementId}?type={type}&parentGroupId={parentGroupId}",
            arguments = listOf(
                navArgument("layoutId")      { type = NavType.LongType },
                navArgument("elementId")     { type = NavType.StringType },
                navArgument("type")          { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("parentGroupId") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) { backStack ->
            val layoutId      = backStack.arguments?.getLong("layoutId")           ?: return@composable
            // When the arguments bundle is null, elementId falls back to "new".
            val elementId     = backStack.arguments?.getString("elementId")        ?: "new"
            val type          = backStack.arguments?.getString("type")
            val parentGroupId = backStack.arguments?.getString("parentGroupId")
            ElementEditorScreen(
                layoutId = layoutId,
                elementId = elementId,
                type = type,
                parentGroupId = parentGroupId,
                viewModel = viewModel<ElementEditorViewModel>(factory = factory),
                navController = navController,
                widgetHostHolder = widgetHostHolder
            )
        }
        composable("triggers") {
            // This screen receives the factory itself rather than a view model, so it creates its
            // own view models.
            TriggersScreen(navController, factory)
        }
        // Each settings sub-route requests SettingsViewModel within its own back-stack entry.
        // Every sub-screen therefore works on a separate instance from the main "settings" route.
        composable("settings_vehicle") {
            SettingsVehicleScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_sdvc") {
            SettingsSdvcScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_automation") {
            SettingsAutomationScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_media") {
            SettingsMediaScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_voice") {
            SettingsVoiceScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_layout") {
            SettingsLayoutScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_server") {
            SettingsServerScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_weather") {
            SettingsWeatherScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_plex") {
            SettingsPlexScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("settings_diagnostics") {
            SettingsDiagnosticsScreen(viewModel<SettingsViewModel>(factory = factory), navController)
        }
        composable("upgrade") {
            // Only the navController is handed over, so this screen gets any other dependency on
            // its own.
            UpgradeScreen(navController)
        }
        // The list and the detail each hold their own TripLogViewModel. The detail screen is
        // identified by the tripId string taken from its route.
        composable("trip_log_list") {
            TripLogListScreen(viewModel<TripLogViewModel>(factory = factory), navController)
        }
        composable(
            route = "trip_log_detail/{tripId}",
            arguments = listOf(navArgument("tripId") { type = NavType.StringType })
        ) { backStack ->
            val tripId = backStack.arguments?.getString("tripId") ?: return@composable
            TripLogDetailScreen(
                tripId = tripId,
                viewModel = viewModel<TripLogViewModel>(factory = factory),
                navController = navController
            )
        }
    }
    } // end DriveHubTheme
}
