/*
 * Builds the editor screen for a single layout element. The view model loads a draft, and the
 * screen shows its title, type, frame, a scaled live preview, settings for the element's type, and
 * its list of pages. Each edit goes back to the view model through calls such as updateDraft,
 * setType or setPages. The view model also keeps an editing path: when it is not empty, the user
 * is inside a page of the element, so Back leaves that page rather than the screen, and the frame
 * editor and Save button are hidden. Picking an app widget is a two-step exchange:
 * launchWidgetPicker allocates an id and stores it in pendingAppWidgetIdState, and the result
 * callback either records that widget or releases the id.
 */
package ch.renridex.drivehub.ui.elementeditor

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.domain.displayName
import ch.renridex.drivehub.media.MediaState
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.ui.elementeditor.components.FrameEditor
import ch.renridex.drivehub.ui.elementeditor.components.TypeSelector
import ch.renridex.drivehub.ui.elementeditor.settings.AppButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.AppWidgetSettings
import ch.renridex.drivehub.ui.elementeditor.settings.ActionButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.AssistantButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.CameraSettings
import ch.renridex.drivehub.ui.elementeditor.settings.ClimateControlSettings
import ch.renridex.drivehub.ui.elementeditor.settings.ClockSettings
import ch.renridex.drivehub.ui.elementeditor.settings.DrivingModeSelectorSettings
import ch.renridex.drivehub.ui.elementeditor.settings.GroupSettings
import ch.renridex.drivehub.ui.elementeditor.settings.IconSettings
import ch.renridex.drivehub.ui.elementeditor.settings.IconWithLabelSettings
import ch.renridex.drivehub.ui.elementeditor.settings.LyricsSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MapSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MediaBackgroundSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MediaProgressSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MediaSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MediaSourceButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.MediaVisualizerSettings
import ch.renridex.drivehub.ui.elementeditor.settings.NavigationInfoSettings
import ch.renridex.drivehub.ui.elementeditor.settings.PanelSettings
import ch.renridex.drivehub.ui.elementeditor.settings.PhotoFrameSettings
import ch.renridex.drivehub.ui.elementeditor.settings.PlexBrowserSettings
import ch.renridex.drivehub.ui.elementeditor.settings.RadioStationButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.RadioStationsListSettings
import ch.renridex.drivehub.ui.elementeditor.settings.RectangleSettings
import ch.renridex.drivehub.ui.elementeditor.settings.ShortcutsSettings
import ch.renridex.drivehub.ui.elementeditor.settings.StatusIconSettings
import ch.renridex.drivehub.ui.elementeditor.settings.TextSettings
import ch.renridex.drivehub.ui.elementeditor.settings.TvStationButtonSettings
import ch.renridex.drivehub.ui.elementeditor.settings.TvStationsListSettings
import ch.renridex.drivehub.ui.elementeditor.settings.VehicleHealthSettings
import ch.renridex.drivehub.ui.elementeditor.settings.VehicleObdSettings
import ch.renridex.drivehub.ui.elementeditor.settings.VehicleStatusSettings
import ch.renridex.drivehub.ui.elementeditor.settings.VideoPlayerSettings
import ch.renridex.drivehub.ui.elementeditor.settings.VideosListSettings
import ch.renridex.drivehub.ui.elementeditor.settings.WeatherSettings
import ch.renridex.drivehub.ui.launcher.ElementContent
import ch.renridex.drivehub.ui.launcher.ElementLayer
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import ch.renridex.drivehub.widget.WidgetHostHolder
import kotlinx.coroutines.launch

/**
 * Draws the editor for the element that matches layoutId and elementId; type and parentGroupId are
 * handed to the view model's load together with those ids.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElementEditorScreen(
    layoutId: Long,
    elementId: String,
    type: String?,
    parentGroupId: String? = null,
    viewModel: ElementEditorViewModel,
    navController: NavController,
    widgetHostHolder: WidgetHostHolder,
) {
    val vm = viewModel
    // The state is null until the view model has loaded something, so every use below either
    // checks for null or treats null as a top-level edit.
    val state = vm.state.collectAsState().value
    // This is true only when the state exists and its editing path has at least one entry; a null
    // state counts as top level.
    val inSubElement = (state?.editingPath?.isNotEmpty()) == true
    val context = LocalContext.current
    // The value -1 means no widget id is waiting for a picker result. The id is kept across
    // recompositions so the result callback can read the id that launchWidgetPicker stored.
    val pendingAppWidgetIdState = remember { mutableIntStateOf(-1) }

    // Loading runs again whenever any of the four keys changes, and not on other recompositions.
    LaunchedEffect(layoutId, elementId, type, parentGroupId) {
        vm.load(layoutId, elementId, type, parentGroupId)
    }

    // Handles the system widget picker result for the id stored in pendingAppWidgetIdState.
    val widgetPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val data = res.data
            // The id comes from the result extra, and falls back to the pending id if the extra is
            // missing or the result has no data at all.
            val id = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetIdState.intValue) 
                ?: pendingAppWidgetIdState.intValue

            // A value of -1 means there is no usable id, so nothing is recorded.
            if (id != -1) {
                val appWidgetManager = widgetHostHolder.appWidgetManager
                // The info may be null. In that case the widget id is still recorded, with a null
                // provider package and class.
                val info = appWidgetManager.getAppWidgetInfo(id)
                
                vm.updateWidgetId(
                    appWidgetId = id,
                    providerPackage = info?.provider?.packageName,
                    providerClass = info?.provider?.className
                )

                // A configuration activity is started only when the provider declares one;
                // otherwise the widget is used as it is.
                info?.configure?.let { configureActivity ->
                    val configIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).apply {
                        component = configureActivity
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    }
                    // A failure to start the configuration activity is only logged, and the widget
                    // id has already been stored in the draft by then.
                    try {
                        context.startActivity(configIntent)
                    } catch (e: Exception) {
                        Log.e("ElementEditor", "Failed to start config activity", e)
                    }
                }
            }
        } else if (pendingAppWidgetIdState.intValue != -1) {
            widgetHostHolder.releaseWidgetId(pendingAppWidgetIdState.intValue)
        }
        // The pending id is reset on every result, whether it succeeded or not.
        pendingAppWidgetIdState.intValue = -1
    }

    // The order matters here: the id must be allocated and stored before the picker is launched,
    // so the callback can fall back to it and release it on cancel.
    fun launchWidgetPicker() {
        val id = widgetHostHolder.allocateWidgetId()
        pendingAppWidgetIdState.intValue = id
        val pickerIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        }
        widgetPickerLauncher.launch(pickerIntent)
    }

    // The system back gesture follows the same rule as the toolbar arrow. Inside a page it steps
    // back out one level; at top level it leaves the screen.
    BackHandler {
        if (inSubElement) vm.exitSubElement()
        else navController.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(vm.getPathTitles().joinToString(" > ")) },
                navigationIcon = {
                    IconButton(onClick = { if (inSubElement) vm.exitSubElement() else navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    if (!inSubElement) {
                        // Save is offered only at top level. The screen pops only when the view
                        // model runs the callback it was given.
                        TextButton(onClick = { vm.save { navController.popBackStack() } }) { Text("Save") }
                    }
                }
            )
        }
    ) { padding ->
        val element = vm.getEditingElement() ?: return@Scaffold
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // A blank title is stored as null, so typing only spaces clears the title.
            OutlinedTextField(value = element.title ?: "", onValueChange = { txt -> vm.updateDraft { copy(title = txt.ifBlank { null }) } }, modifier = Modifier.fillMaxWidth(), label = { Text("Title") })
            // Changing the type goes through setType. The settings section below falls back to
            // default configs when the stored config no longer matches the type.
            TypeSelector(element.type, { vm.setType(it) }, widgetHostHolder, vm)
            if (!inSubElement) {
                // Position and size can be edited only for the top-level element, not for a page
                // inside it.
                FrameEditor(element.x, element.y, element.width, element.height) { x, y, w, h -> vm.updateDraft { copy(x = x, y = y, width = w, height = h) } }
            }
            Text("Preview", style = MaterialTheme.typography.titleMedium)
            if (state != null) {
                val layoutW = state.layoutDesignWidth.toFloat()
                val layoutH = state.layoutDesignHeight.toFloat()
                val actualDpi = state.layoutTargetDpi.toFloat()
                // The layout's target density is expressed relative to 160 dpi. For example, 240
                // dpi gives a dpiScale of 1.5.
                val dpiScale = actualDpi / 160f
                BoxWithConstraints(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                    val density = LocalDensity.current.density
                    val screenWPx = maxWidth.value * density
                    val screenHPx = maxHeight.value * density
                    val logicalW = layoutW / dpiScale
                    // The design size in pixels is converted into dp at the target density. For
                    // example, 1920x720 at 240 dpi becomes 1280x480.
                    val logicalH = layoutH / dpiScale
                    // Fit the layout's logical size into the preview box, never enlarging it
                    val scale = minOf(screenWPx / (logicalW * density), screenHPx / (logicalH * density), 1.0f).coerceAtLeast(0.1f)
                    // Inside this provider one dp equals dpiScale pixels, so logicalW.dp covers
                    // layoutW pixels and the element renders as it would on the target screen.
                    CompositionLocalProvider(LocalDensity provides Density(density = dpiScale, fontScale = 1.0f)) {
                        // The outer size is the scaled footprint, drawn with a border and clipped.
                        // wrapContentSize with unbounded lets the inner box take the full logical
                        // size, and graphicsLayer then shrinks it by scale around the top-left
                        // corner so it fits inside the border.
                        Box(Modifier.size((logicalW * scale).dp, (logicalH * scale).dp).border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)).wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(logicalW.dp, logicalH.dp).graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0f, 0f) }, contentAlignment = Alignment.TopStart) {
                            // The element is drawn with selection, grid, handles and every
                            // interaction callback switched off, so the preview cannot be moved or
                            // resized.
                            ElementLayer(element = element, selected = false, snapToGrid = false, isActive = false, editorHandleMode = "OFF", scale = 1.0f, showGrid = false, showResizeHandle = false, onSelect = {}, onFrameCommitted = { _, _, _, _ -> }, onAction1 = {}, onAction2 = {}, onAction3 = {}, onAction4 = {}, onResizeEdge = { _, _ -> }) {
                                // The content is fed sample media text, a default SystemStatus and
                                // no notification, while the station and video lists are the view
                                // model's live flows. Every action callback does nothing.
                                ElementContent(element = element, isEditMode = false, widgetHolder = widgetHostHolder, mediaState = MediaState(title = "Preview Title", artist = "Preview Artist", sourceName = "Radio Source"), systemStatus = SystemStatus(), lastNotification = null, obdRepository = vm.obdRepository, canbusManager = vm.canbusManager, telemetryRepository = vm.telemetryRepository, radioStations = vm.radioStations.collectAsState().value,
                                    tvStations = vm.tvStations.collectAsState().value, videos = vm.videos.collectAsState().value, onPlayPause = {}, onNext = {}, onPrev = {}, onPlayStation = {}, onDrivingModeChange = {}, onBrightnessChanged = {}, onConfigChange = {}, onOpenSettings = {}, onOpenAppDrawer = {}, onAction = {}, previewState = true)
                            }
                        }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Type specific settings: ${element.type.displayName()}", style = MaterialTheme.typography.titleMedium)
                // Each type maps to its own settings panel. Most cases cast the config safely and
                // fall back to a default config of the matching class when the stored config has a
                // different class.
                when (element.type) {
                    ElementType.MAP -> MapSettings(element.config as? ElementConfig.Map ?: ElementConfig.Map(), vm)
                    ElementType.NAVIGATION_INFO -> NavigationInfoSettings(element.config as? ElementConfig.NavigationInfo ?: ElementConfig.NavigationInfo(), vm)
                    // These five media types share one panel, which receives the type so it can
                    // adjust to each of them.
                    ElementType.MEDIA, ElementType.MEDIA_PLAY_PAUSE, ElementType.MEDIA_NEXT, ElementType.MEDIA_PREV, ElementType.MEDIA_COVER -> MediaSettings(element.type, element.config as? ElementConfig.Media ?: ElementConfig.Media(), vm)
                    ElementType.APP_BUTTON -> AppButtonSettings(element.config as? ElementConfig.AppButton ?: ElementConfig.AppButton(), vm)
                    ElementType.SHORTCUTS -> ShortcutsSettings(element.config as? ElementConfig.Shortcuts ?: ElementConfig.Shortcuts(), vm)
                    // These three cases use a plain cast, so the draft's config must already be of
                    // the matching class when the element has this type.
                    ElementType.SETTINGS_BUTTON -> IconWithLabelSettings(element.config as ElementConfig.SettingsButton, vm)
                    ElementType.APP_DRAWER_BUTTON -> IconWithLabelSettings(element.config as ElementConfig.AppDrawerButton, vm)
                    ElementType.ASSISTANT_BUTTON -> AssistantButtonSettings(element.config as ElementConfig.AssistantButton, vm)
                    ElementType.DRIVING_MODE_SELECTOR -> DrivingModeSelectorSettings(element.config as? ElementConfig.DrivingModeSelector ?: ElementConfig.DrivingModeSelector(), vm)
                    ElementType.CLOCK -> ClockSettings(element.config as? ElementConfig.Clock ?: ElementConfig.Clock(), vm)
                    ElementType.VEHICLE_OBD -> VehicleObdSettings(element.config as? ElementConfig.VehicleObd ?: ElementConfig.VehicleObd(), vm, navController)
                    ElementType.RECTANGLE -> RectangleSettings(element.config as? ElementConfig.Rectangle ?: ElementConfig.Rectangle(), vm)
                    ElementType.MEDIA_PROGRESS -> MediaProgressSettings(element.config as? ElementConfig.MediaProgress ?: ElementConfig.MediaProgress(), vm)
                    ElementType.MEDIA_VISUALIZER -> MediaVisualizerSettings(element.config as? ElementConfig.MediaVisualizer ?: ElementConfig.MediaVisualizer(), vm)
                    ElementType.MEDIA_BACKGROUND -> MediaBackgroundSettings(element.config as? ElementConfig.MediaBackground ?: ElementConfig.MediaBackground(), vm)
                    ElementType.TEXT -> TextSettings(element.config as? ElementConfig.Text ?: ElementConfig.Text(), vm)
                    ElementType.CAMERA -> CameraSettings(element.config as? ElementConfig.Camera ?: ElementConfig.Camera(), vm)
                    // The widget panel gets the picker launcher rather than the view model; the
                    // chosen widget reaches the draft through the result callback above.
                    ElementType.APP_WIDGET -> AppWidgetSettings(
                        element.config as? ElementConfig.AppWidget ?: ElementConfig.AppWidget(), 
                        { launchWidgetPicker() }
                    )
                    ElementType.WIFI_STATUS, ElementType.BLUETOOTH_STATUS, ElementType.CELLULAR_STATUS -> StatusIconSettings(element.config as? ElementConfig.StatusIcon ?: ElementConfig.StatusIcon(), vm)
                    ElementType.WEATHER -> WeatherSettings(element.config as? ElementConfig.Weather ?: ElementConfig.Weather(), vm)
                    ElementType.RADIO_STATIONS_LIST -> RadioStationsListSettings(element.config as? ElementConfig.RadioStationsList ?: ElementConfig.RadioStationsList(), vm)
                    ElementType.RADIO_STATION_BUTTON -> RadioStationButtonSettings(element.config as? ElementConfig.RadioStationButton ?: ElementConfig.RadioStationButton(), vm)
                    ElementType.TV_STATIONS_LIST -> TvStationsListSettings(element.config as? ElementConfig.TvStationsList ?: ElementConfig.TvStationsList(), vm)
                    ElementType.TV_STATION_BUTTON -> TvStationButtonSettings(element.config as? ElementConfig.TvStationButton ?: ElementConfig.TvStationButton(), vm)
                    ElementType.VIDEO_PLAYER -> VideoPlayerSettings(element.config as? ElementConfig.VideoPlayer ?: ElementConfig.VideoPlayer(), vm)
                    ElementType.PHOTO_FRAME -> PhotoFrameSettings(element.config as? ElementConfig.PhotoFrame ?: ElementConfig.PhotoFrame(), vm)
                    ElementType.VIDEOS_LIST -> VideosListSettings(element.config as? ElementConfig.VideosList ?: ElementConfig.VideosList(), vm)
                    ElementType.MEDIA_SOURCE_BUTTON -> MediaSourceButtonSettings(element.config as? ElementConfig.MediaSourceButton ?: ElementConfig.MediaSourceButton(), vm)
                    ElementType.ACTION_BUTTON -> ActionButtonSettings(element.config as? ElementConfig.ActionButton ?: ElementConfig.ActionButton(), vm)
                    // Reads the application object, which must be a DriveHubApplication for the
                    // cast to succeed, and passes it to the template save.
                    ElementType.GROUP -> {
                        val ctx = LocalContext.current
                        val app = ctx.applicationContext as DriveHubApplication
                        GroupSettings(
                            element.config as? ElementConfig.Group ?: ElementConfig.Group(),
                            vm,
                            onNameSubmit = { name ->
                                vm.viewModelScope.launch { SaveGroupTemplate(vm, app, name).run() }
                            }
                        )
                    }
                    ElementType.PLEX_BROWSER -> PlexBrowserSettings(element.config as? ElementConfig.PlexBrowser ?: ElementConfig.PlexBrowser(), vm)
                    ElementType.VEHICLE_STATUS -> VehicleStatusSettings(element.config as? ElementConfig.VehicleStatus ?: ElementConfig.VehicleStatus(), vm)
                    ElementType.CLIMATE_CONTROL -> ClimateControlSettings(element.config as? ElementConfig.ClimateControl ?: ElementConfig.ClimateControl(), vm)
                    ElementType.LYRICS -> LyricsSettings(element.config as? ElementConfig.Lyrics ?: ElementConfig.Lyrics(), vm)
                    ElementType.VEHICLE_HEALTH -> VehicleHealthSettings(element.config as? ElementConfig.VehicleHealth ?: ElementConfig.VehicleHealth(), vm)
                    ElementType.PANEL -> PanelSettings(element.config as? ElementConfig.Panel ?: ElementConfig.Panel(), vm)
                    ElementType.ICON -> IconSettings(element.config as? ElementConfig.Icon ?: ElementConfig.Icon(), vm)
                    else -> Text("No specific settings for this type")
                }
            }
            // The page list is shown only when the element has pages.
            if (element.pages.isNotEmpty()) {
                Text("Pages", style = MaterialTheme.typography.titleMedium)
                element.pages.forEachIndexed { index, page ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) { Text(page.title, style = MaterialTheme.typography.bodyMedium); Text(page.type?.displayName() ?: "Default", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline) }
                            // Editing a page makes it the current element in the view model, which
                            // makes inSubElement true and switches the toolbar and Back to leave
                            // it.
                            IconButton(onClick = { vm.enterSubElement(index) }) { Icon(Icons.Default.Edit, "Edit Page") }
                            // Deleting builds a new list without the entry at this index and
                            // replaces all pages through setPages.
                            IconButton(onClick = { vm.setPages(element.pages.toMutableList().apply { removeAt(index) }) }) { Icon(Icons.Default.Delete, "Delete Page") }
                        }
                    }
                }
            }
            // Add Page is always shown, even inside a page, and leaves creating the new page to
            // the view model.
            Button(onClick = { vm.addPage() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) { Icon(Icons.Default.Add, "Add Page"); Text("Add Page") }
            // A switching behavior is offered only when there are at least two pages. The button
            // for the current behavior is disabled, which marks it as the one selected.
            if (element.pages.size > 1) {
                Text("Page Switching Behavior", style = MaterialTheme.typography.titleSmall)
                Row {
                    PageSwitchBehavior.entries.forEach { behavior -> Button(onClick = { vm.setBehavior(behavior) }, modifier = Modifier.padding(end = 4.dp), enabled = element.pageSwitchBehavior != behavior) { Text(behavior.name) } }
                }
            }
        }
    }
}
