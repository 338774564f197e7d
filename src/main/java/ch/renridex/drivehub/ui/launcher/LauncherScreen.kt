/*
 * Draws the active launcher layout as one scaled canvas over the wallpaper and hosts the layout
 * editor in place. LauncherScreen collects the LauncherViewModel flows and converts the layout's
 * design size to dp at its target DPI. It fits that size to the available space and overrides
 * LocalDensity, so element frames in layout dp land on the right screen pixels. Each element
 * passes through ElementLayer, PagedContent and ElementContent, and user input goes back to the
 * view model as method calls. Edit mode adds a grid, the draggable EditorBar, and the SelectionBar
 * with its GroupMenu. LauncherBroadcasts, SystemBarsEffect and the brightness helper connect the
 * screen to in-app broadcasts and to the activity window.
 */
package ch.renridex.drivehub.ui.launcher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.media.MediaSourceType
import ch.renridex.drivehub.media.plex.PlexViewModel
import ch.renridex.drivehub.system.LayoutScreenTransform
import ch.renridex.drivehub.ui.navigation.Routes
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import ch.renridex.drivehub.ui.viewmodel.LauncherUiState
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel
import ch.renridex.drivehub.widget.WidgetHostHolder
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Intent actions handled by LauncherBroadcasts; its receiver filters on exactly these three
 * strings, so any other action never reaches it.
 */
private const val ACTION_OPEN_SCREEN = "ch.renridex.drivehub.OPEN_SCREEN"
private const val ACTION_TOGGLE_FULLSCREEN = "ch.renridex.drivehub.ACTION_TOGGLE_FULLSCREEN"
private const val ACTION_SET_BRIGHTNESS = "ch.renridex.drivehub.ACTION_SET_BRIGHTNESS"

/**
 * Source of the fixed labels, icons and menu texts that the buttons and menus below pass as
 * content lambdas.
 */
private val Singletons = ComposableSingletonsLauncherScreen

/**
 * The home screen: the active layout, scaled from its design size to fit the screen, over the
 * wallpaper. In edit mode elements are selected, moved, resized and arranged, and the layout is
 * saved as a draft or published.
 */
@Composable
fun LauncherScreen(vm: LauncherViewModel, navController: NavController, widgetHostHolder: WidgetHostHolder, editMode: Boolean = false) {
    // Each view model flow is collected as Compose state, so any emission recomposes the screen
    // with the new value.
    val state by vm.uiState.collectAsState()
    val mediaState by vm.mediaState.collectAsState()
    val systemStatus by vm.systemStatus.collectAsState()
    val allRadioStations by vm.radioStations.collectAsState()
    val radioListId by vm.activeRadioListId.collectAsState()
    val tvStations by vm.tvStations.collectAsState()
    val videos by vm.videos.collectAsState()
    val tvPlayer by vm.tvPlayer.collectAsState()
    val videoPlayer by vm.videoPlayer.collectAsState()
    val plexPlayer by vm.plexPlayer.collectAsState()
    val saveStatus by vm.saveStatus.collectAsState()
    // remember(vm) keeps the same entitlement flow across recompositions; until it emits, isPro is
    // false and Pro-only content stays off.
    val isPro by remember(vm) { vm.container.entitlementManager.isPro() }.collectAsState(false)
    val immersive by vm.container.settingsRepository.immersiveStatus.collectAsState(false)
    val context = LocalContext.current
    var showDrawer by remember { mutableStateOf(false) }

    // This only switches edit mode on; leaving it goes through exitEdit, which also clears the
    // edit route from the back stack.
    LaunchedEffect(editMode) { if (editMode) vm.setEditMode(true) }
    // Widget host updates are received only while this screen is composed; runCatching keeps a
    // failing start or stop from crashing the composition.
    DisposableEffect(widgetHostHolder) {
        runCatching { widgetHostHolder.startListening() }
        onDispose { runCatching { widgetHostHolder.stopListening() } }
    }
    LauncherBroadcasts(vm, navController)
    // The system bars hide when either the layout-level fullscreen flag or the immersive setting
    // is on, and show again when both are off.
    SystemBarsEffect(hidden = state.isFullscreen || immersive)

    val exitEdit = {
        vm.setEditMode(false)
        // The edit route gets a fresh launcher so Back does not return into edit mode.
        if (editMode) navController.navigate(Routes.Launcher) { popUpTo(Routes.Launcher) { inclusive = true }; launchSingleTop = true }
    }
    // The two handlers never compete: with the drawer open only the second is enabled, so Back
    // closes the drawer first and the next Back leaves edit mode.
    BackHandler(enabled = state.isEditMode && !showDrawer) { exitEdit() }
    BackHandler(enabled = showDrawer) { showDrawer = false }

    // Only stations of the active list reach the elements; the filter reruns only when the station
    // list or the list id changes.
    val radioStations = remember(allRadioStations, radioListId) { allRadioStations.filter { it.listId == radioListId } }
    // One player serves every video element: the TV player for TV, the Plex player for Plex, and
    // the video player for any other source type.
    val activePlayer = when (mediaState.sourceType) { MediaSourceType.TV -> tvPlayer; MediaSourceType.PLEX -> plexPlayer; else -> videoPlayer }
    // The Plex browser only runs for Pro users; otherwise the element shows its placeholder.
    val hasPlex = state.elements.any { e -> e.type == ElementType.PLEX_BROWSER || e.pages.any { it.type == ElementType.PLEX_BROWSER } }
    // Built through AppViewModelFactory from the Application context, and scoped to the
    // ViewModelStoreOwner of the current composition.
    val plexVm = if (hasPlex && isPro) viewModel<PlexViewModel>(factory = AppViewModelFactory(context.applicationContext as android.app.Application)) else null

    // With showWallpaper the root is transparent, so whatever lies behind the window shows
    // through; otherwise it is solid black.
    Box(Modifier.fillMaxSize().background(if (state.showWallpaper) Color.Transparent else Color.Black)) {
        // A custom wallpaper, when set, is drawn cropped to fill the screen under the layout,
        // whatever showWallpaper says.
        state.customWallpaperUri?.let { AsyncImage(it, "Wallpaper", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        val layout = state.layout
        if (layout != null) BoxWithConstraints(Modifier.fillMaxSize()) {
            val screenDensity = LocalDensity.current.density
            // coerceAtLeast(1) keeps a zero or negative target DPI from dividing by zero below.
            val dpi = layout.targetDpi.coerceAtLeast(1)
            // Element frames are dp at the target DPI; the design size is in pixels at that DPI.
            val logicalW = layout.designWidth * 160f / dpi
            // Example: a design of 1920 × 1080 px at targetDpi 240 gives 1920 × 160 / 240 = 1280
            // dp by 1080 × 160 / 240 = 720 dp.
            val logicalH = layout.designHeight * 160f / dpi
            // Mapping a frame that spans the whole logical layout gives the screen rectangle of
            // the canvas; its left and top become the canvas offset, and its width sets the scale.
            val rect = LayoutScreenTransform.elementRect(
                0f, 0f, logicalW, logicalH, layout.designWidth.toFloat(), layout.designHeight.toFloat(), dpi,
                constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(),
            )
            // Example: a canvas rectangle 2560 px wide for 1280 logical dp gives pxPerDp = 2. A
            // non-positive result falls back to the device density, so layout dp then equals
            // device dp.
            val pxPerDp = (rect.width / logicalW).takeIf { it > 0f } ?: screenDensity
            // Inside the canvas one layout dp is pxPerDp screen pixels, so frames, drags and text scale together.
            CompositionLocalProvider(LocalDensity provides Density(pxPerDp, 1f)) {
                // Under the overridden density, logicalW.dp measures rect.width screen pixels, so
                // this box covers exactly the fitted rectangle.
                Box(Modifier.offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }.size(logicalW.dp, logicalH.dp)) {
                    if (state.isEditMode) {
                        // Background: a tap that no element consumed clears the selection.
                        Box(Modifier.matchParentSize().pointerInput(vm) { clearSelectionOnEachGesture(vm) })
                        // The grid is drawn only while snapping is on, as faint lines every 32
                        // layout dp starting from the canvas origin.
                        if (state.snapToGrid) Canvas(Modifier.matchParentSize()) {
                            val step = 32.dp.toPx()
                            var x = 0f
                            while (x < size.width) { drawLine(Color.White.copy(alpha = 0.08f), Offset(x, 0f), Offset(x, size.height)); x += step }
                            var y = 0f
                            while (y < size.height) { drawLine(Color.White.copy(alpha = 0.08f), Offset(0f, y), Offset(size.width, y)); y += step }
                        }
                    }
                    // A fullscreen element fills the canvas alone; edit mode always shows the real frames.
                    val fullscreen = state.elements.firstOrNull { it.id == state.fullscreenElementId }?.takeIf { !state.isEditMode }
                    // The element is copied with a frame covering the whole canvas; the stored
                    // frame in the view model stays as it is.
                    val shown = if (fullscreen != null) listOf(fullscreen.copy(x = 0f, y = 0f, width = logicalW, height = logicalH))
                    else state.elements.filter { it.visible || state.isEditMode }.sortedWith(ZIndexComparator())
                    shown.forEach { element ->
                        key(element.id) {
                            // selected covers multi-selection through selectedIds; isActive below
                            // marks only the single selectedElementId.
                            val selected = element.id in state.selectedIds
                            // scale is the layout density relative to the device density, for
                            // example pxPerDp 3 on a density 2 screen gives 1.5. On a resize, LEFT
                            // with PLUS gives d = 8, so x drops by 8 and width grows by 8. Width
                            // and height never go below 24 before snapping, and all four values
                            // pass through snapDp before the view model stores them.
                            ElementLayer(
                                element = element,
                                selected = selected,
                                snapToGrid = state.snapToGrid,
                                isActive = state.selectedElementId == element.id,
                                editorHandleMode = state.editorHandleMode,
                                scale = pxPerDp / screenDensity,
                                showGrid = state.snapToGrid,
                                showResizeHandle = state.isEditMode,
                                onSelect = { multi -> vm.selectElement(element.id, multi) },
                                onFrameCommitted = { x, y, w, h -> vm.updateElementFrame(element.id, x, y, w, h) },
                                onAction1 = { vm.selectElement(element.id); vm.duplicateSelected() },
                                onAction2 = { vm.deleteElement(element.id) },
                                onAction3 = { vm.bringToFront(element.layoutId, element.id) },
                                onAction4 = { vm.sendToBack(element.layoutId, element.id) },
                                onResizeEdge = { edge, direction ->
                                    // One grid step per call; LEFT and TOP move that edge, keeping the opposite one.
                                    val d = if (direction == ResizeDirection.PLUS) 8f else -8f
                                    val (dx, dy) = when (edge) { ResizeEdge.LEFT -> -d to 0f; ResizeEdge.TOP -> 0f to -d; else -> 0f to 0f }
                                    val w = (element.width + if (edge == ResizeEdge.LEFT || edge == ResizeEdge.RIGHT) d else 0f).coerceAtLeast(24f)
                                    val h = (element.height + if (edge == ResizeEdge.TOP || edge == ResizeEdge.BOTTOM) d else 0f).coerceAtLeast(24f)
                                    vm.updateElementFrame(element.id, snapDp(element.x + dx, state.snapToGrid), snapDp(element.y + dy, state.snapToGrid), snapDp(w, state.snapToGrid), snapDp(h, state.snapToGrid))
                                },
                            ) {
                                // Hidden elements, which are shown only in edit mode, are drawn at
                                // 40% opacity.
                                Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (element.visible) 1f else 0.4f }) {
                                    // Pages switch by gesture or timer only outside edit mode; in
                                    // edit mode the SelectionBar arrows change the active page.
                                    PagedContent(element, interactive = !state.isEditMode, onPage = { vm.setActivePage(element.id, it) }) {
                                        // Play/pause picks its call from mediaState.isPlaying at
                                        // click time. Brightness changes go straight to the
                                        // activity window rather than through the view model.
                                        ElementContent(
                                            element = element, isEditMode = state.isEditMode, widgetHolder = widgetHostHolder, mediaState = mediaState,
                                            systemStatus = systemStatus, lastNotification = null, obdRepository = vm.obdRepository,
                                            canbusManager = vm.container.canbusManager, telemetryRepository = vm.container.telemetryRepository,
                                            radioStations = radioStations, tvStations = tvStations, videos = videos,
                                            onPlayPause = { if (mediaState.isPlaying) vm.mediaPause() else vm.mediaPlay() },
                                            onNext = { vm.mediaNext() }, onPrev = { vm.mediaPrevious() },
                                            onPlayStation = { vm.playRadioStation(it) }, onDrivingModeChange = { vm.setDrivingMode(it) },
                                            onBrightnessChanged = { context.setWindowBrightness(it) },
                                            onConfigChange = { vm.updateElementConfig(element.id, it) },
                                            onOpenSettings = { navController.navigate(Routes.Settings) }, onOpenAppDrawer = { showDrawer = true },
                                            onAction = { vm.executeActions(it) }, previewState = false, targetDpi = layout.targetDpi,
                                            videoPlayer = activePlayer, plexViewModel = plexVm,
                                            onPlexPlay = { vm.playPlexMedia(it) }, onPlexAddToPlaylist = { vm.addPlexToPlaylist(it) },
                                            onLaunchAssistant = { vm.launchVoiceAssistant(it) }, onToggleAc = { vm.toggleAirConditioning() },
                                        )
                                    }
                                    // In edit mode the content does not react; a tap selects the element, a long press adds it to the selection.
                                    if (state.isEditMode && !selected) Box(
                                        Modifier.matchParentSize().pointerInput(element.id) {
                                            // Once the element is selected this overlay is no
                                            // longer composed, so later gestures reach the content
                                            // and the ElementLayer below it.
                                            detectTapGestures(onTap = { vm.selectElement(element.id) }, onLongPress = { vm.selectElement(element.id, true) })
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The settings-button condition keeps edit mode reachable: hideEditButton only takes
        // effect when the layout has another element that opens settings.
        val hideEditButton = state.isFullscreen || (state.hideEditButton && state.elements.any { it.type == ElementType.SETTINGS_BUTTON })
        if (!state.isEditMode && !hideEditButton) {
            // The setting is compared after uppercasing, so "bottom_start" also matches. Any
            // unknown value, including an empty one, puts the button at the top end.
            val align = when (state.editButtonPosition.uppercase()) {
                "TOP_START" -> Alignment.TopStart; "BOTTOM_START" -> Alignment.BottomStart; "BOTTOM_END" -> Alignment.BottomEnd; else -> Alignment.TopEnd
            }
            Button(
                onClick = { vm.setEditMode(true) },
                modifier = Modifier.align(align).padding(horizontal = state.editButtonPaddingH.dp, vertical = state.editButtonPaddingV.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black.copy(alpha = 0.5f)),
                content = Singletons.editLayoutButtonText,
            )
        }
        if (state.isEditMode) {
            // Both bars sit in the root Box outside the scaled canvas, so they use device density
            // rather than layout dp.
            EditorBar(state, vm, onExit = exitEdit, onNavigate = { navController.navigate(it) }, modifier = Modifier.align(Alignment.TopCenter))
            // The selection bar shows only while at least one element is selected; an empty
            // selection hides it.
            if (state.selectedIds.isNotEmpty()) SelectionBar(state, vm, onNavigate = { navController.navigate(it) }, modifier = Modifier.align(Alignment.BottomCenter))
        }
        // The voice overlay stays on screen while voiceStatus is non-null; the transcription, when
        // present, appears as a dimmer second line.
        state.voiceStatus?.let { status ->
            Surface(Modifier.align(Alignment.BottomStart).padding(16.dp), color = Color.Black.copy(alpha = 0.7f), shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(status, color = Color.White, fontSize = 14.sp)
                    state.voiceTranscription?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
                }
            }
        }
        // The drawer starts an app through the same action pipeline as element actions, as an
        // OpenApp action.
        if (showDrawer) AppDrawer(onLaunch = { vm.executeActions(listOf(Action.OpenApp(it))) }, onDismiss = { showDrawer = false })
    }

    // Both dismissing and OK clear the save status; the dialog disappears once the status flow
    // emits null.
    saveStatus?.let { status ->
        AlertDialog(
            onDismissRequest = { vm.clearSaveStatus() },
            confirmButton = { TextButton(onClick = { vm.clearSaveStatus() }, content = Singletons.okButtonText) },
            dismissButton = Singletons.noDismissButton,
            text = { Text(status) },
        )
    }
}

/** Toolbar of edit mode; it is dragged by any point and remembers its offset in the settings. */
@Composable
private fun EditorBar(state: LauncherUiState, vm: LauncherViewModel, onExit: () -> Unit, onNavigate: (String) -> Unit, modifier: Modifier) {
    // The local offset restarts from the stored offset whenever the saved values change, so a
    // saved position from settings replaces any unsaved drag.
    var offset by remember(state.editorBarOffsetX, state.editorBarOffsetY) { mutableStateOf(Offset(state.editorBarOffsetX, state.editorBarOffsetY)) }
    // moved records whether a drag actually shifted the bar, so a press without movement does not
    // write the offset back.
    var moved by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.padding(top = 8.dp)
            .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
            .pointerInput(state.editorBarOffsetX, state.editorBarOffsetY) {
                // Deltas move the bar live. Only at drag end is the final offset saved through the
                // view model, and the flag is then reset for the next gesture.
                detectEditorDrag(
                    onDragDelta = { dx, dy -> offset += Offset(dx, dy); moved = true },
                    onDragEnd = { if (moved) vm.setEditorBarOffset(offset.x, offset.y); moved = false },
                )
            }
            .graphicsLayer { scaleX = state.editorToolbarScale; scaleY = state.editorToolbarScale },
        color = Color.Black.copy(alpha = 0.75f),
        shape = RoundedCornerShape(24.dp),
    ) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Exit runs the same exitEdit as Back, including the back-stack reset when the screen
            // was opened on the edit route.
            IconButton(onClick = onExit, content = Singletons.exitIcon)
            IconButton(onClick = { onNavigate(Routes.Layouts) }, content = Singletons.layoutsIcon)
            IconButton(onClick = { onNavigate(Routes.Settings) }, content = Singletons.settingsIcon)
            // Opens the element editor for a new element in the current layout; without a loaded
            // layout the button does nothing.
            IconButton(onClick = { state.layout?.let { onNavigate(Routes.elementEditor(it.id, "new")) } }) {
                Icon(Icons.Default.Add, "Add element", Modifier.size(22.dp), tint = Color.White)
            }
            // Saving a draft and publishing are separate view model calls; their outcome arrives
            // through saveStatus and shows in the dialog of LauncherScreen.
            TextButton(onClick = { vm.saveLayoutDraft() }, content = Singletons.saveDraftButtonText)
            TextButton(onClick = { vm.publishLayout() }, content = Singletons.publishButtonText)
        }
    }
}

/** Actions on the selected elements: duplicate, delete, front/back, edit, pages and grouping. */
@Composable
private fun SelectionBar(state: LauncherUiState, vm: LauncherViewModel, onNavigate: (String) -> Unit, modifier: Modifier) {
    // Per-element buttons appear only when selectedElementId resolves to an element on this
    // layout.
    val single = state.elements.firstOrNull { it.id == state.selectedElementId }
    Surface(modifier.padding(bottom = 16.dp), color = Color.Black.copy(alpha = 0.75f), shape = RoundedCornerShape(24.dp)) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.duplicateSelected() }, content = Singletons.duplicateIcon)
            // Deletes every selected id, one call per element.
            IconButton(onClick = { state.selectedIds.forEach { vm.deleteElement(it) } }, content = Singletons.deleteIcon)
            if (single != null) {
                IconButton(onClick = { vm.bringToFront(single.layoutId, single.id) }, content = Singletons.bringToFrontIcon)
                IconButton(onClick = { vm.sendToBack(single.layoutId, single.id) }, content = Singletons.sendToBackIcon)
                IconButton(onClick = { onNavigate(Routes.elementEditor(single.layoutId, single.id)) }, content = Singletons.editIcon)
                if (single.pages.size > 1) {
                    val count = single.pages.size
                    // mod wraps the index both ways. Example: page 0 of 3 goes back to 2, and page
                    // 2 goes forward to 0.
                    IconButton(onClick = { vm.setActivePage(single.id, (single.activePageIndex - 1).mod(count)) }, content = Singletons.previousPageIcon)
                    Text("${single.activePageIndex + 1}/$count", color = Color.White, fontSize = 12.sp)
                    IconButton(onClick = { vm.setActivePage(single.id, (single.activePageIndex + 1).mod(count)) }, content = Singletons.nextPageIcon)
                }
            }
            GroupMenu(state, vm)
        }
    }
}

/** Group menu: create a group, add the selection to another group (active page or new page), ungroup. */
@Composable
private fun GroupMenu(state: LauncherUiState, vm: LauncherViewModel) {
    // The menu works as three levels: 0 is the main list, 1 picks a target group, and any other
    // value picks how to add the selection to it.
    var open by remember { mutableStateOf(false) }
    var level by remember { mutableIntStateOf(0) }
    var target by remember { mutableStateOf<String?>(null) }
    // Selected groups are left out of the targets, so a selection cannot be added to a group that
    // is part of it.
    val groups = state.elements.filter { it.type == ElementType.GROUP && it.id !in state.selectedIds }
    val single = state.elements.firstOrNull { it.id == state.selectedElementId }
    Box {
        IconButton(onClick = { open = true; level = 0 }) { Icon(Icons.Default.Workspaces, "Group", Modifier.size(22.dp), tint = Color.White) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            when (level) {
                0 -> {
                    // Creating a group needs at least two selected elements; with fewer the item
                    // is shown but disabled.
                    DropdownMenuItem(text = Singletons.createNewGroupText, enabled = state.selectedIds.size >= 2, onClick = { vm.groupSelected(); open = false })
                    if (groups.isNotEmpty()) DropdownMenuItem(text = Singletons.addToOtherGroupText, onClick = { level = 1 })
                    // Ungroup is offered only when the single active selection is itself a group.
                    if (single?.type == ElementType.GROUP) DropdownMenuItem(text = { Text("Ungroup") }, onClick = { vm.ungroup(single.id); open = false })
                }
                1 -> {
                    DropdownMenuItem(text = Singletons.groupListBackText, leadingIcon = Singletons.groupListBackIcon, onClick = { level = 0 })
                    // Untitled groups are numbered by their position in this filtered list, so a
                    // number can change as the selection changes.
                    groups.forEachIndexed { i, g -> DropdownMenuItem(text = { Text(g.title ?: "Group ${i + 1}") }, onClick = { target = g.id; level = 2 }) }
                }
                else -> {
                    DropdownMenuItem(text = Singletons.addModeBackText, leadingIcon = Singletons.addModeBackIcon, onClick = { level = 1 })
                    // Both add items read target at click time and close the menu even when no
                    // target is set.
                    DropdownMenuItem(text = Singletons.addToActivePageText, onClick = { target?.let { vm.addSelectedToGroup(it, asNewPage = false) }; open = false })
                    DropdownMenuItem(text = Singletons.addAsNewPageText, onClick = { target?.let { vm.addSelectedToGroup(it, asNewPage = true) }; open = false })
                }
            }
        }
    }
}

/**
 * Switches the pages of an element with more than one page: arrows (MANUAL_BUTTONS), a tap (TAP),
 * a horizontal swipe (SWIPE) or every 10 s (AUTO_ROTATE).
 */
@Composable
private fun PagedContent(element: LauncherElement, interactive: Boolean, onPage: (Int) -> Unit, content: @Composable () -> Unit) {
    val count = element.pages.size
    // With fewer than two pages the content is drawn directly, with no wrapping box, gestures or
    // controls.
    if (count < 2) { content(); return }
    val index = element.activePageIndex
    val next = { onPage((index + 1).mod(count)) }
    val prev = { onPage((index - 1).mod(count)) }
    val behavior = element.pageSwitchBehavior
    // Keyed on the page index, so any page change, including a manual one, restarts the full
    // 10-second wait.
    if (interactive && behavior == PageSwitchBehavior.AUTO_ROTATE) LaunchedEffect(element.id, index) { delay(10_000); next() }
    val gestures = when {
        !interactive -> Modifier
        // pointerInput is keyed on the index so the gesture block restarts and captures a next
        // lambda built from the current page.
        behavior == PageSwitchBehavior.TAP -> Modifier.pointerInput(element.id, index) { detectTapGestures { next() } }
        behavior == PageSwitchBehavior.SWIPE -> Modifier.pointerInput(element.id, index) {
            var total = 0f
            // Each drag sums its horizontal deltas. Past 48 px to the left it goes to the next
            // page, past 48 px to the right to the previous one, and anything shorter does
            // nothing.
            detectHorizontalDragGestures(onDragStart = { total = 0f }, onDragEnd = { if (total < -48f) next() else if (total > 48f) prev() }) { _, d -> total += d }
        }
        else -> Modifier
    }
    Box(Modifier.fillMaxSize().then(gestures)) {
        content()
        // The arrows and the page counter overlay the bottom of the content and appear only for
        // MANUAL_BUTTONS outside edit mode.
        if (interactive && behavior == PageSwitchBehavior.MANUAL_BUTTONS) Row(Modifier.align(Alignment.BottomCenter), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = prev, modifier = Modifier.size(32.dp), content = Singletons.previousPageIcon)
            Text("${index + 1}/$count", color = Color.White, fontSize = 12.sp)
            IconButton(onClick = next, modifier = Modifier.size(32.dp), content = Singletons.nextPageIcon)
        }
    }
}

/**
 * Receives what trigger/ActionExecutor broadcasts inside the app: OPEN_SCREEN (extra "route"),
 * ACTION_TOGGLE_FULLSCREEN and ACTION_SET_BRIGHTNESS (extra "brightness", 0..1, or -1 for the
 * system value).
 */
@Composable
private fun LauncherBroadcasts(vm: LauncherViewModel, navController: NavController) {
    val context = LocalContext.current
    // rememberUpdatedState lets the receiver, which is registered once per context and view model,
    // always navigate with the current NavController.
    val nav by rememberUpdatedState(navController)
    DisposableEffect(context, vm) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    // A missing or blank route is ignored, and a failed navigation is swallowed by
                    // runCatching instead of crashing the receiver.
                    ACTION_OPEN_SCREEN -> intent.getStringExtra("route")?.takeIf { it.isNotBlank() }?.let { route -> runCatching { nav.navigate(route) } }
                    ACTION_TOGGLE_FULLSCREEN -> vm.toggleFullscreen()
                    // A missing extra defaults to -1, which returns the window to the system
                    // brightness.
                    ACTION_SET_BRIGHTNESS -> context.setWindowBrightness(intent.getFloatExtra("brightness", -1f))
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_OPEN_SCREEN)
            addAction(ACTION_TOGGLE_FULLSCREEN)
            addAction(ACTION_SET_BRIGHTNESS)
        }
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within this app reach it; older versions register without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
        // Unregistering on dispose pairs with the registration above. A change of context or view
        // model disposes it and registers a fresh receiver.
        onDispose { context.unregisterReceiver(receiver) }
    }
}

/** Hides the system bars while [hidden]; shows them again otherwise. */
@Composable
private fun SystemBarsEffect(hidden: Boolean) {
    val view = LocalView.current
    LaunchedEffect(hidden) {
        // Without an Activity in the context chain there is no window, and the bars are left as
        // they are.
        val window = view.context.findActivity()?.window ?: return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(window, view)
        if (hidden) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity; a context that
 * is neither gives null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Window brightness 0..1; a negative value returns to the system brightness. */
private fun Context.setWindowBrightness(value: Float) {
    // Does nothing when the context has no Activity window.
    val window = findActivity()?.window ?: return
    // -1 is the window value that defers to the system brightness. Example: 1.4 becomes 1 and -0.5
    // becomes -1. Assigning the attributes back applies the change to the window.
    window.attributes = window.attributes.apply { screenBrightness = if (value < 0f) -1f else value.coerceIn(0f, 1f) }
}
