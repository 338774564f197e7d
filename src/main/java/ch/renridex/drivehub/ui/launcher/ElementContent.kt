/*
 * Turns one LauncherElement into Compose UI for the launcher, the editor or a preview.
 * ElementContent takes the type and config of the active page, or of the element itself, and
 * branches on the type. Each branch casts the config to the class it expects and uses a default
 * instance when the cast fails. Taps either call the passed callbacks directly or send Action
 * lists through a gate that drops them in edit mode and previews, and groups recurse into
 * ElementContent for their children. The private helpers below turn stored strings and ARGB Longs
 * into Compose styles and hold the larger clock, lyrics, map and Plex bodies.
 */
package ch.renridex.drivehub.ui.launcher

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.media3.exoplayer.ExoPlayer
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.media.MediaSourceType
import ch.renridex.drivehub.media.MediaState
import ch.renridex.drivehub.media.plex.PlexMetadata
import ch.renridex.drivehub.media.plex.PlexViewModel
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.obd.model.TelemetryRepository
import ch.renridex.drivehub.system.OverlayGaugeView
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.ui.launcher.element.VehicleStatusElement
import ch.renridex.drivehub.ui.launcher.element.clearIcon
import ch.renridex.drivehub.widget.WidgetHostHolder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Draws one element from its config. For an element with pages, the active page's type and config
 * are drawn. Taps run the config's actions through [onAction]; in edit mode and in previews no
 * element reacts to touch.
 */
@Composable
fun ElementContent(
    element: LauncherElement,
    isEditMode: Boolean,
    widgetHolder: WidgetHostHolder,
    mediaState: MediaState,
    systemStatus: SystemStatus,
    lastNotification: String?,
    obdRepository: ObdRepository,
    canbusManager: CanbusManager,
    telemetryRepository: TelemetryRepository,
    radioStations: List<RadioStationEntity>,
    tvStations: List<TvStationEntity>,
    videos: List<VideoEntity>,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onPlayStation: (Long) -> Unit,
    onDrivingModeChange: (DrivingMode) -> Unit,
    onBrightnessChanged: (Float) -> Unit,
    onConfigChange: (ElementConfig) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAppDrawer: () -> Unit,
    onAction: (List<Action>) -> Unit,
    previewState: Boolean = false,
    targetDpi: Int = 160,
    videoPlayer: ExoPlayer? = null,
    plexViewModel: PlexViewModel? = null,
    onPlexPlay: (PlexMetadata) -> Unit = {},
    onPlexAddToPlaylist: (PlexMetadata) -> Unit = {},
    onLaunchAssistant: (String) -> Unit = {},
    onToggleAc: () -> Unit = {},
) {
    // The application context is cast to DriveHubApplication to reach its container. The weather,
    // media-source, colour-profile and lyrics flows below all come from that container.
    val container = (LocalContext.current.applicationContext as DriveHubApplication).container
    // Edit mode and previews both switch interaction off. This one flag enables the clickables and
    // the act gate in every branch.
    val interactive = !isEditMode && !previewState
    // The page index is clamped into the page range before the lookup. With three pages and
    // activePageIndex 5 it becomes 2. With no pages the range collapses to 0..0, getOrNull(0)
    // returns null, and the element's own type and config are used.
    val page = element.pages.getOrNull(element.activePageIndex.coerceIn(0, (element.pages.size - 1).coerceAtLeast(0)))
    val type = page?.type ?: element.type
    val config = page?.config ?: element.config
    // Every action list that comes from a config passes through act. It is dropped when the
    // element is not interactive or the list is empty, so these branches never hand onAction an
    // empty list.
    val act: (List<Action>) -> Unit = { if (interactive && it.isNotEmpty()) onAction(it) }
    // Elements that ElementLayer draws on a surface get the theme's text colour; the others sit on
    // the wallpaper and default to white.
    val contentColor = if (element.type in SURFACE_TYPES) MaterialTheme.colorScheme.onSurface else Color.White

    // The chosen colour is provided as LocalContentColor for the whole branch. Every colorOf(...,
    // LocalContentColor.current) fallback below therefore resolves to it.
    CompositionLocalProvider(LocalContentColor provides contentColor) { when (type) {
        // Every branch casts with as? and falls back to a default config, so a config of the wrong
        // class draws with default settings instead of throwing.
        ElementType.CLOCK -> ClockElement(config as? ElementConfig.Clock ?: ElementConfig.Clock())
        ElementType.TEXT -> {
            val c = config as? ElementConfig.Text ?: ElementConfig.Text()
            // The column is clickable only when the element is interactive and has actions, so a
            // text without actions takes no taps.
            Column(Modifier.fillMaxSize().clickable(enabled = interactive && c.actions.isNotEmpty()) { act(c.actions) }, verticalArrangement = Arrangement.Center, horizontalAlignment = horizontalOf(c.alignment)) {
                StyledText(fillPlaceholders(c.line1, mediaState), c.size1, c.color1, c.fontFamily1, c.fontStyle1, c.alignment)
                // A blank second line is left out completely instead of leaving an empty row.
                if (c.line2.isNotBlank()) StyledText(fillPlaceholders(c.line2, mediaState), c.size2, c.color2, c.fontFamily2, c.fontStyle2, c.alignment)
            }
        }
        ElementType.RECTANGLE -> {
            val c = config as? ElementConfig.Rectangle ?: ElementConfig.Rectangle()
            val shape = RoundedCornerShape(c.cornerRadius.dp)
            val fill = if (c.useGradient) {
                // When no gradient end colour is set, the gradient ends in opaque black.
                val colors = listOf(Color(c.color), Color(c.gradientEndColor ?: 0xFF000000))
                if (c.gradientVertical) Brush.verticalGradient(colors) else Brush.horizontalGradient(colors)
            } else Brush.linearGradient(listOf(Color(c.color), Color(c.color)))
            // The same shape clips, fills and outlines the box. A null border colour draws the
            // border transparent, so borderSize then has no visible effect.
            Box(Modifier.fillMaxSize().clip(shape).background(fill, shape).border(c.borderSize.dp, colorOf(c.borderColor, Color.Transparent), shape))
        }
        ElementType.PANEL -> {
            val c = config as? ElementConfig.Panel ?: ElementConfig.Panel()
            // "TOP" and "BOTTOM" are matched in any letter case; any other value centres the lines
            // vertically.
            Column(
                Modifier.fillMaxSize().background(Color(c.backgroundColor), RoundedCornerShape(c.cornerRadius.dp)).padding(c.padding.dp),
                verticalArrangement = when (c.verticalAlignment.uppercase()) { "TOP" -> Arrangement.Top; "BOTTOM" -> Arrangement.Bottom; else -> Arrangement.Center },
                horizontalAlignment = horizontalOf(c.alignment),
            ) {
                // Only the first maxLines lines are drawn, each cut to one line. A line's own
                // colour and size override the panel's values. A line marked bold is always Bold;
                // otherwise its weight comes from its style string, so "BOLD_ITALIC" gives bold
                // italic. Only "CLIP" clips the overflow; every other value ends the line in an
                // ellipsis.
                c.lines.take(c.maxLines).forEach { line ->
                    Text(
                        fillPlaceholders(line.text, mediaState), color = colorOf(line.color ?: c.textColor, LocalContentColor.current), fontSize = (line.fontSize ?: c.fontSize).sp,
                        fontWeight = if (line.bold) FontWeight.Bold else weightOf(line.fontStyle), fontStyle = styleOf(line.fontStyle), fontFamily = familyOf(line.fontFamily),
                        textAlign = textAlignOf(c.alignment), maxLines = 1, overflow = if (c.overflow.uppercase() == "CLIP") TextOverflow.Clip else TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The weather manager's flow is collected here so that the icon tile can use the current
        // weather. The icon tile also receives isEditMode rather than previewState.
        ElementType.ICON -> IconContent(config as? ElementConfig.Icon ?: ElementConfig.Icon(), container.weatherManager.weather.collectAsState().value, isEditMode)
        // The raw as? result is passed on and may be null, because this branch builds no default
        // config.
        ElementType.WEATHER -> WeatherElement(config as? ElementConfig.Weather, container.weatherManager.weather.collectAsState().value, previewState)
        // The status icons are centred in the tile, and their config is null when the cast fails.
        ElementType.WIFI_STATUS -> CenterBox { WifiStatusElement(config as? ElementConfig.StatusIcon, systemStatus, previewState) }
        ElementType.CELLULAR_STATUS -> CenterBox { CellularStatusElement(config as? ElementConfig.StatusIcon, systemStatus, previewState) }
        ElementType.BLUETOOTH_STATUS -> CenterBox { BluetoothStatusElement(config as? ElementConfig.StatusIcon, systemStatus, previewState) }
        ElementType.SETTINGS_BUTTON -> {
            val c = config as? ElementConfig.SettingsButton ?: ElementConfig.SettingsButton()
            // The settings, app-drawer and assistant buttons share IconLabel with a fixed label.
            // Their icon is tinted with iconColor, or with the content colour when iconColor is
            // null.
            IconLabel("Settings", c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, onOpenSettings) {
                Icon(Icons.Default.Settings, null, Modifier.size(c.iconSize.dp), tint = colorOf(c.iconColor, LocalContentColor.current))
            }
        }
        ElementType.APP_DRAWER_BUTTON -> {
            val c = config as? ElementConfig.AppDrawerButton ?: ElementConfig.AppDrawerButton()
            IconLabel("Apps", c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, onOpenAppDrawer) {
                Icon(Icons.Default.Apps, null, Modifier.size(c.iconSize.dp), tint = colorOf(c.iconColor, LocalContentColor.current))
            }
        }
        ElementType.ASSISTANT_BUTTON -> {
            val c = config as? ElementConfig.AssistantButton ?: ElementConfig.AssistantButton()
            // An assistant button runs its own actions if it has any. Only when it has none does
            // it start the assistant with voiceStartMode, and that call skips act, so only
            // IconLabel's enabled flag guards it.
            IconLabel("Voice", c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, {
                if (c.actions.isNotEmpty()) act(c.actions) else onLaunchAssistant(c.voiceStartMode)
            }) { Icon(Icons.Default.Mic, null, Modifier.size(c.iconSize.dp), tint = colorOf(c.iconColor, LocalContentColor.current)) }
        }
        ElementType.ACTION_BUTTON -> {
            val c = config as? ElementConfig.ActionButton ?: ElementConfig.ActionButton()
            // The label comes from the config, and the icon name is resolved through
            // actionIconFor.
            IconLabel(c.label, c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, { act(c.actions) }) {
                Icon(actionIconFor(c.icon), null, Modifier.size(c.iconSize.dp), tint = colorOf(c.iconColor, LocalContentColor.current))
            }
        }
        ElementType.APP_BUTTON -> {
            val c = config as? ElementConfig.AppButton ?: ElementConfig.AppButton()
            // The lookup is remembered per package name. It yields null for an unset package or
            // one the package manager cannot find.
            val app = rememberAppInfo(c.packageName)
            // The label falls back in order: custom label, installed app label, package name, then
            // "App".
            IconLabel(c.customLabel ?: app?.label ?: c.packageName ?: "App", c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, {
                // Without a package name the tap does nothing; otherwise it sends a single OpenApp
                // action through act.
                c.packageName?.let { act(listOf(Action.OpenApp(it))) }
            }, background = c.backgroundColor, cornerRadius = c.cornerRadius) { AppIcon(app, c.iconSize, c.iconColor) }
        }
        ElementType.SHORTCUTS -> {
            val c = config as? ElementConfig.Shortcuts ?: ElementConfig.Shortcuts()
            val context = LocalContext.current
            // The app list is remembered without keys, so it is loaded once while the tile stays
            // composed, while take(maxVisible) is applied again on each recomposition. The icons
            // shown are the first apps in label order, not a chosen set.
            val apps = remember { loadLaunchableApps(context) }.take(c.maxVisible)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Each icon opens its app through act, so taps in edit mode and previews do
                // nothing.
                apps.forEach { app -> Box(Modifier.clickable(enabled = interactive) { act(listOf(Action.OpenApp(app.packageName))) }) { AppIcon(app, c.iconSize, null) } }
            }
        }
        ElementType.MEDIA_SOURCE_BUTTON -> {
            val c = config as? ElementConfig.MediaSourceButton ?: ElementConfig.MediaSourceButton()
            // The source list is collected live, so a renamed source changes the label without any
            // config change.
            val sources by container.mediaManager.sourcesFlow.collectAsState()
            // The label falls back in order: custom label, the name of the source whose id
            // matches, the raw sourceId, then "Source".
            val label = c.customLabel ?: sources.firstOrNull { it.id == c.sourceId }?.name ?: c.sourceId ?: "Source"
            IconLabel(label, c.showLabel, c.textColor, c.fontSize, c.fontFamily, c.fontStyle, c.design, c.alignment, interactive, {
                // Without a sourceId the tap is ignored. targetPackage goes along with the switch
                // action as package_name.
                c.sourceId?.let { act(listOf(Action.SwitchMediaSource(sourceId = it, package_name = c.targetPackage))) }
            }) { Icon(Icons.Default.SwapHoriz, null, Modifier.size(c.iconSize.dp), tint = colorOf(c.iconColor, LocalContentColor.current)) }
        }
        ElementType.MEDIA -> {
            val c = config as? ElementConfig.Media ?: ElementConfig.Media()
            Row(Modifier.fillMaxSize().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The cover runs the config's actions only when there are some. The transport
                // buttons below call the player callbacks directly, not through act.
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable(enabled = interactive && c.actions.isNotEmpty()) { act(c.actions) }) { Cover(mediaState) }
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    if (c.showTitle) {
                        // The title falls back to "No media" and the artist to an empty line, so
                        // the layout keeps two rows.
                        Text(mediaState.title ?: "No media", color = LocalContentColor.current, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(mediaState.artist ?: "", color = LocalContentColor.current.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Row {
                        MediaButton(Icons.Default.SkipPrevious, interactive, onPrev)
                        MediaButton(if (mediaState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, interactive, onPlayPause)
                        MediaButton(Icons.Default.SkipNext, interactive, onNext)
                    }
                }
            }
        }
        // These single-purpose buttons fill their tile. The play/pause icon follows
        // mediaState.isPlaying on each recomposition.
        ElementType.MEDIA_PLAY_PAUSE -> CenterBox { MediaButton(if (mediaState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, interactive, onPlayPause, Modifier.fillMaxSize()) }
        ElementType.MEDIA_NEXT -> CenterBox { MediaButton(Icons.Default.SkipNext, interactive, onNext, Modifier.fillMaxSize()) }
        ElementType.MEDIA_PREV -> CenterBox { MediaButton(Icons.Default.SkipPrevious, interactive, onPrev, Modifier.fillMaxSize()) }
        // The cover tile toggles playback directly and reads no config.
        ElementType.MEDIA_COVER -> Box(Modifier.fillMaxSize().clickable(enabled = interactive) { onPlayPause() }) { Cover(mediaState) }
        ElementType.MEDIA_PROGRESS -> {
            val c = config as? ElementConfig.MediaProgress ?: ElementConfig.MediaProgress()
            // The position is estimated locally between player reports; see
            // rememberPlaybackPosition.
            val position = rememberPlaybackPosition(mediaState)
            // For example, 90 000 ms of a 180 000 ms track gives 0.5. An unknown duration of 0
            // leaves the bar empty instead of dividing by zero.
            val fraction = if (mediaState.duration > 0) (position.toFloat() / mediaState.duration).coerceIn(0f, 1f) else 0f
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth(), color = colorOf(c.barColor, MaterialTheme.colorScheme.primary))
                // Both times use formatTime, so they read as minutes and seconds.
                if (c.showTimes) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(formatTime(position), color = LocalContentColor.current, fontSize = 12.sp)
                    Text(formatTime(mediaState.duration), color = LocalContentColor.current, fontSize = 12.sp)
                }
            }
        }
        ElementType.MEDIA_VISUALIZER -> {
            val c = config as? ElementConfig.MediaVisualizer ?: ElementConfig.MediaVisualizer()
            val color = colorOf(c.color, MaterialTheme.colorScheme.primary)
            val data = mediaState.visualizerData
            Canvas(Modifier.fillMaxSize()) {
                // At least one bar is drawn, so a zero or negative barCount cannot divide the
                // width by zero.
                val count = c.barCount.coerceAtLeast(1)
                val barW = size.width / count
                // Bar i reads band i * data.size / count, which spreads the bars evenly over the
                // data. With 64 bands and 16 bars, every fourth band is read. With more bars than
                // bands, neighbouring bars repeat a band. Integer division keeps the index below
                // data.size.
                for (i in 0 until count) {
                    // Without data the bars rest at a low level, so the element stays visible; bands come on a 0..100 scale.
                    val level = if (data.isEmpty()) 0.1f else (data[i * data.size / count] / 100f).coerceIn(0.02f, 1f)
                    val h = size.height * level
                    // Each bar takes 70% of its slot, inset by 15% on each side, and grows upward
                    // from the bottom edge.
                    drawRect(color, topLeft = Offset(i * barW + barW * 0.15f, size.height - h), size = androidx.compose.ui.geometry.Size(barW * 0.7f, h))
                }
            }
        }
        ElementType.MEDIA_BACKGROUND -> {
            val c = config as? ElementConfig.MediaBackground ?: ElementConfig.MediaBackground()
            // Fanart is used only when the config allows it and a URL exists. The same flag picks
            // which blur radius and dim amount apply.
            val fanart = c.useFanart && mediaState.fanartUrl != null
            // Only the double-tap and long-press lists are passed, so tapActions never listens for
            // single taps here.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(c.cornerRadius.dp)).tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions)) {
                Box(Modifier.matchParentSize().blur((if (fanart) c.blurRadiusFanart else c.blurRadius).dp)) {
                    if (fanart) AsyncImage(mediaState.fanartUrl, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) else Cover(mediaState, ContentScale.Crop)
                }
                // The dim layer sits above the blurred image as translucent black.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = if (fanart) c.dimAmountFanart else c.dimAmount)))
            }
        }
        ElementType.LYRICS -> LyricsElement(config as? ElementConfig.Lyrics ?: ElementConfig.Lyrics(), mediaState, interactive, act)
        ElementType.RADIO_STATIONS_LIST -> {
            val c = config as? ElementConfig.RadioStationsList ?: ElementConfig.RadioStationsList()
            // Hiding icons copies each station with iconPath set to null. The original list stays
            // intact for the active-station lookup below.
            val items = if (c.showIcons) radioStations else radioStations.map { it.copy(iconPath = null) }
            // The playing station is found by comparing station names with the media title, and
            // only while the radio source is active. If two stations share a name, the first one
            // wins.
            val activeId = radioStations.firstOrNull { mediaState.sourceType == MediaSourceType.RADIO && it.name == mediaState.title }?.id
            // Only "HORIZONTAL", in any letter case, gives a row; every other value gives a
            // column.
            if (c.orientation.uppercase() == "HORIZONTAL") {
                val item = RadioStationsCompactItem(items, activeId, c.fontSize.sp, isEditMode, previewState, onPlayStation)
                LazyRow(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(c.spacing.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Rows are keyed by station id, so the list keeps each row's identity when
                    // stations are reordered.
                    items(items.size, key = RadioStationsCompactKey({ it.id }, items), contentType = RadioStationsCompactContentType(RadioStationsCompactNoKey, items)) { i -> item(this, i) }
                }
            } else {
                val item = RadioStationsFullWidthItem(items, activeId, c.fontSize.sp, isEditMode, previewState, onPlayStation)
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(c.spacing.dp)) {
                    items(items.size, key = RadioStationsFullWidthKey({ it.id }, items), contentType = RadioStationsFullWidthContentType(RadioStationsFullWidthNoKey, items)) { i -> item(this, i) }
                }
            }
        }
        ElementType.RADIO_STATION_BUTTON -> {
            val c = config as? ElementConfig.RadioStationButton ?: ElementConfig.RadioStationButton()
            // A missing station shows "No station" and disables the button. A found station plays
            // through onPlayStation directly, not through act.
            val station = radioStations.firstOrNull { it.id == c.stationId }
            StationButton(station?.name ?: "No station", station?.iconPath, c.showLabel, c.iconSize, c.color, Icons.Default.Radio, interactive && station != null) { station?.let { onPlayStation(it.id) } }
        }
        ElementType.TV_STATIONS_LIST -> {
            val c = config as? ElementConfig.TvStationsList ?: ElementConfig.TvStationsList()
            // The active TV station follows the same name-against-title rule, but only while the
            // TV source is active.
            val activeId = tvStations.firstOrNull { mediaState.sourceType == MediaSourceType.TV && it.name == mediaState.title }?.id
            // A station id becomes a PlayTv action sent through act, so TV taps are gated like
            // every other action.
            val onTv: (Long) -> Unit = { act(listOf(Action.PlayTv(it))) }
            // StationList chooses a row or a column from the same orientation strings as the radio
            // list.
            StationList(c.orientation, c.spacing, tvStations.size) { i ->
                val s = tvStations[i]
                StationItem(s.name, activeId == s.id, c.fontSize.sp, isEditMode, previewState, iconPath = if (c.showIcons) s.iconPath else null, isVideo = true, onClick = remember(onTv, s) { TvStationListClickAction(onTv, s) })
            }
        }
        ElementType.TV_STATION_BUTTON -> {
            val c = config as? ElementConfig.TvStationButton ?: ElementConfig.TvStationButton()
            // An unknown stationId shows "No channel", disables the button and gets an empty click
            // handler.
            val station = tvStations.firstOrNull { it.id == c.stationId }
            val onTv: (Long) -> Unit = { act(listOf(Action.PlayTv(it))) }
            StationButton(station?.name ?: "No channel", station?.iconPath, c.showLabel, c.iconSize, c.color, Icons.Default.Tv, interactive && station != null, station?.let { TvStationButtonClickAction(onTv, it) } ?: {})
        }
        ElementType.VIDEOS_LIST -> {
            val c = config as? ElementConfig.VideosList ?: ElementConfig.VideosList()
            // With icons hidden, each video is copied with a null thumbnail, leaving the original
            // entities untouched.
            val items = if (c.showIcons) videos else videos.map { it.copy(thumbnailPath = null) }
            // The active video is known only while the video source plays. A mediaId that is not a
            // number yields null, so no row is highlighted.
            val activeId = if (mediaState.sourceType == MediaSourceType.VIDEO) mediaState.mediaId?.toLongOrNull() else null
            // Choosing a video sends PlayVideo with its id through act.
            val item = VideosListItemContent(items, activeId, c.fontSize.sp, isEditMode, previewState) { act(listOf(Action.PlayVideo(it.id))) }
            if (c.orientation.uppercase() == "HORIZONTAL") {
                // These rows have no keys, so Compose identifies them by position.
                LazyRow(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(c.spacing.dp)) { items(items.size, contentType = VideosListContentType({ null }, items)) { i -> item(this, i) } }
            } else {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(c.spacing.dp)) { items(items.size, contentType = VideosListContentType({ null }, items)) { i -> item(this, i) } }
            }
        }
        ElementType.VIDEO_PLAYER -> {
            val c = config as? ElementConfig.VideoPlayer ?: ElementConfig.VideoPlayer()
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(c.cornerRadius.dp)).background(Color.Black).tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions)) {
                // Live video needs a player and must not be a preview; otherwise the placeholder
                // tile is shown.
                if (videoPlayer != null && !previewState) {
                    // The effect restarts only when the player or autoPlay changes. It starts
                    // playback if the player is idle, and turning autoPlay off later does not
                    // pause it.
                    LaunchedEffect(videoPlayer, c.autoPlay) { if (c.autoPlay && !videoPlayer.isPlaying) videoPlayer.play() }
                    // The TextureView is created once, and update attaches the player's video
                    // output to it. Mirroring flips the view horizontally with scaleX -1.
                    AndroidView(factory = { TextureView(it) }, modifier = Modifier.matchParentSize().graphicsLayer { if (c.useMirror) scaleX = -1f }, update = { videoPlayer.setVideoTextureView(it) })
                } else {
                    Placeholder(Icons.Default.Movie, "Video", c.contentScale)
                }
                // The controls are forced to white so they stay readable on the black video
                // background.
                if (c.showControls) CompositionLocalProvider(LocalContentColor provides Color.White) {
                    Row(Modifier.align(Alignment.BottomCenter)) {
                        MediaButton(Icons.Default.SkipPrevious, interactive, onPrev)
                        MediaButton(if (mediaState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, interactive, onPlayPause)
                        MediaButton(Icons.Default.SkipNext, interactive, onNext)
                    }
                }
            }
        }
        ElementType.PHOTO_FRAME -> {
            val c = config as? ElementConfig.PhotoFrame ?: ElementConfig.PhotoFrame()
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(c.cornerRadius.dp)).tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions), contentAlignment = Alignment.Center) {
                // A null or blank URL shows the placeholder icon at placeholderIconSize. Otherwise
                // scaleOf maps the stored scale name.
                if (c.imageUrl.isNullOrBlank()) Icon(Icons.Default.Image, "Photo", Modifier.size(c.placeholderIconSize.dp), tint = LocalContentColor.current.copy(alpha = 0.6f))
                else AsyncImage(c.imageUrl, "Photo", Modifier.matchParentSize(), contentScale = scaleOf(c.contentScale))
            }
        }
        ElementType.CAMERA -> {
            // No camera library is bundled: the tile shows the configured camera, mirrored and
            // rotated as the feed would be.
            val c = config as? ElementConfig.Camera ?: ElementConfig.Camera()
            Box(Modifier.fillMaxSize().background(Color.Black).tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions)) {
                // The rotation, in degrees, and the optional mirror apply to the whole inner
                // layer, label included.
                Box(Modifier.matchParentSize().graphicsLayer { rotationZ = c.rotation.toFloat(); if (c.showMirror) scaleX = -1f }) {
                    // Without a camera id the subtitle reads "Default camera".
                    Placeholder(Icons.Default.Videocam, c.label, c.cameraId ?: "Default camera")
                }
            }
        }
        // onConfigChange is passed in so the map element can write config changes back.
        ElementType.MAP -> MapElement(config as? ElementConfig.Map ?: ElementConfig.Map(), isEditMode, previewState, onConfigChange, act)
        ElementType.NAVIGATION_INFO -> {
            val c = config as? ElementConfig.NavigationInfo ?: ElementConfig.NavigationInfo()
            Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon size is twice the text size in dp, so fontSize 16 gives a 32 dp
                    // icon.
                    Icon(Icons.Default.Navigation, null, Modifier.size((c.fontSize * 2).dp), tint = colorOf(c.textColor, LocalContentColor.current))
                    // The next-turn row shows the last notification text as it stands. The
                    // distance and ETA rows below print fixed text.
                    if (c.showNextTurn) StyledText(lastNotification ?: "No active route", c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "LEFT")
                }
                if (c.showDistance) StyledText("Distance: --", c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "LEFT")
                if (c.showEta) StyledText("ETA: --", c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "LEFT")
            }
        }
        ElementType.APP_WIDGET -> {
            val c = config as? ElementConfig.AppWidget ?: ElementConfig.AppWidget()
            val context = LocalContext.current
            // The host view is remembered per widget id, so a new id builds a new view. Any
            // exception during creation leaves it null, and the tile then names the provider by
            // its simple class name.
            val hostView = remember(c.appWidgetId) { runCatching { widgetHolder.createHostView(context, c.appWidgetId) }.getOrNull() }
            if (hostView != null) AndroidView(factory = { hostView }, modifier = Modifier.fillMaxSize())
            else Placeholder(Icons.Default.Widgets, "Widget", c.providerClassName?.substringAfterLast('.') ?: "No widget selected")
        }
        ElementType.VEHICLE_OBD -> {
            val c = config as? ElementConfig.VehicleObd ?: ElementConfig.VehicleObd()
            // The gauge view is built once in factory with the config of that moment. update
            // pushes every newer config and invalidates the view so it redraws, and a tap resets
            // the recorded peaks.
            AndroidView(
                factory = { OverlayGaugeView(it, c, obdRepository, telemetryRepository, container.colorProfileRepository, targetDpi) },
                modifier = Modifier.fillMaxSize().clickable(enabled = interactive) { obdRepository.resetPeaks() },
                update = { it.updateConfig(c); it.invalidate() },
            )
        }
        ElementType.VEHICLE_STATUS -> VehicleStatusElement(null, config as? ElementConfig.VehicleStatus ?: ElementConfig.VehicleStatus())
        ElementType.CLIMATE_CONTROL -> {
            val c = config as? ElementConfig.ClimateControl ?: ElementConfig.ClimateControl()
            // The climate state is collected from the CAN bus manager and redraws the row on each
            // change.
            val state by canbusManager.state.collectAsState()
            // A tap anywhere in the row calls onToggleAc directly, not through act.
            Row(Modifier.fillMaxSize().clickable(enabled = interactive, onClick = onToggleAc), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // The icon shows a fixed colour while A/C is on and gray while it is off.
                Icon(Icons.Default.AcUnit, "A/C", Modifier.size(32.dp), tint = if (state.acEnabled) Color(0xFF4FC3F7) else Color.Gray)
                // The temperature shows one decimal, for example 21.5°. format uses the default
                // locale, so the decimal mark can be a comma.
                if (c.showTemperature) Text("%.1f°".format(state.acTemperature), color = LocalContentColor.current, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (c.showFanSpeed) Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Air, "Fan", Modifier.size(24.dp), tint = LocalContentColor.current)
                    Text("${state.fanSpeed}", color = LocalContentColor.current, fontSize = 18.sp)
                }
            }
        }
        ElementType.DRIVING_MODE_SELECTOR -> {
            val c = config as? ElementConfig.DrivingModeSelector ?: ElementConfig.DrivingModeSelector()
            val selected by telemetryRepository.selectedDrivingMode.collectAsState()
            // The buttons are built once as a lambda and placed in either a Column or a Row. There
            // is one button per DrivingMode entry, in declaration order, and the selected mode
            // uses the theme's primary colour. Without labels only the first character of the name
            // is shown.
            val buttons: @Composable () -> Unit = {
                DrivingMode.entries.forEach { mode ->
                    val active = mode == selected
                    Box(
                        Modifier.padding(2.dp).clip(RoundedCornerShape(if (c.design.uppercase() == "MODERN") 16.dp else 4.dp))
                            .background(if (active) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.1f))
                            .clickable(enabled = interactive) { onDrivingModeChange(mode) }.padding(horizontal = 8.dp, vertical = 4.dp),
                    ) { StyledText(if (c.showLabels) mode.displayName else mode.displayName.take(1), c.fontSize, null, c.fontFamily, c.fontStyle, "CENTER") }
                }
            }
            // Only "VERTICAL", in any letter case, stacks the buttons; everything else lays them
            // out in a row.
            if (c.orientation.uppercase() == "VERTICAL") Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { buttons() }
            else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { buttons() }
        }
        ElementType.VEHICLE_HEALTH -> {
            val c = config as? ElementConfig.VehicleHealth ?: ElementConfig.VehicleHealth()
            // The codes and the scanning flag come from obdRepository, while scans and clears are
            // started through telemetryRepository.
            val codes by obdRepository.dtcCodes.collectAsState()
            val scanning by obdRepository.isScanningDtcs.collectAsState()
            // An automatic scan runs when the tile appears with autoScan on outside a preview, and
            // again whenever autoScan or previewState changes.
            LaunchedEffect(c.autoScan, previewState) { if (c.autoScan && !previewState) telemetryRepository.scanDtcs() }
            Column(Modifier.fillMaxSize().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (codes.isEmpty()) Icons.Default.CheckCircle else Icons.Default.Warning, null, tint = if (codes.isEmpty()) Color(0xFF66BB6A) else Color(0xFFFFA726))
                    // The status text prefers "Scanning…", then "No fault codes", then the number
                    // of codes.
                    StyledText(if (scanning) "Scanning…" else if (codes.isEmpty()) "No fault codes" else "${codes.size} fault codes", c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "LEFT")
                    // The manual scan button is disabled while a scan is running, so only one scan
                    // starts at a time from here.
                    IconButton(onClick = { telemetryRepository.scanDtcs() }, enabled = interactive && !scanning) { Icon(Icons.Default.Search, "Scan", tint = LocalContentColor.current) }
                    // The clear button appears only when the config allows it and at least one
                    // code exists.
                    if (c.showClearButton && codes.isNotEmpty()) IconButton(onClick = { telemetryRepository.clearDtcs() }, enabled = interactive, content = clearIcon)
                }
                // The list of codes scrolls on its own inside the tile.
                Column(Modifier.verticalScroll(rememberScrollState())) { codes.forEach { StyledText(it, c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "LEFT") } }
            }
        }
        ElementType.PLEX_BROWSER -> PlexBrowserElement(config as? ElementConfig.PlexBrowser ?: ElementConfig.PlexBrowser(), plexViewModel, interactive, act, onPlexPlay, onPlexAddToPlaylist)
        ElementType.GROUP -> {
            val c = config as? ElementConfig.Group ?: ElementConfig.Group()
            // A zero-radius clip cuts children off at the group's bounds; without clipContent they
            // can draw outside it.
            Box(Modifier.fillMaxSize().then(if (c.clipContent) Modifier.clip(RoundedCornerShape(0.dp)) else Modifier)) {
                // Hidden children are dropped before ZIndexComparator orders the rest. Each child
                // is then offset and sized in dp relative to the group's top left corner.
                c.children.filter { it.visible }.sortedWith(ZIndexComparator()).forEach { child ->
                    Box(Modifier.offset(child.x.dp, child.y.dp).size(child.width.dp, child.height.dp)) {
                        // Children recurse with the same state and callbacks, except for config
                        // changes. When a child reports a new config, it replaces the child with
                        // the same id in a copy of the group config, and that whole group config
                        // is reported upward.
                        ElementContent(
                            child, isEditMode, widgetHolder, mediaState, systemStatus, lastNotification, obdRepository, canbusManager, telemetryRepository,
                            radioStations, tvStations, videos, onPlayPause, onNext, onPrev, onPlayStation, onDrivingModeChange, onBrightnessChanged,
                            { onConfigChange(c.copy(children = c.children.map { old -> if (old.id == child.id) old.copy(config = it) else old })) },
                            onOpenSettings, onOpenAppDrawer, onAction, previewState, targetDpi, videoPlayer, plexViewModel, onPlexPlay, onPlexAddToPlaylist, onLaunchAssistant, onToggleAc,
                        )
                    }
                }
            }
        }
    } }
}

/**
 * ElementContent tests this set against element.type. A paged element therefore keeps the text
 * colour of its own type, whatever page is showing.
 */
private val SURFACE_TYPES = setOf(
    ElementType.MAP, ElementType.MEDIA, ElementType.SHORTCUTS, ElementType.CAMERA, ElementType.NAVIGATION_INFO, ElementType.VIDEO_PLAYER,
    ElementType.PHOTO_FRAME, ElementType.VIDEOS_LIST, ElementType.PLEX_BROWSER, ElementType.VEHICLE_HEALTH,
)

// ── Small shared pieces ─────────────────────────────────────────────────────────────────────────

private fun colorOf(value: Long?, default: Color): Color = value?.let { Color(it) } ?: default

/**
 * Names are matched in any letter case. Null, "DEFAULT" and any unknown name fall back to
 * FontFamily.Default, and lower-case names such as "serif" match after uppercase().
 */
private fun familyOf(name: String?): FontFamily = when (name?.uppercase()) {
    "SANS", "SANS_SERIF", "SANSSERIF" -> FontFamily.SansSerif
    "SERIF" -> FontFamily.Serif
    "MONOSPACE", "MONO" -> FontFamily.Monospace
    "CURSIVE" -> FontFamily.Cursive
    else -> FontFamily.Default
}

/**
 * The weight comes from the prefix: "BOLD" and "BOLD_ITALIC" are bold, while "ITALIC" and "NORMAL"
 * are not.
 */
private fun weightOf(style: String): FontWeight = if (style.uppercase().startsWith("BOLD")) FontWeight.Bold else FontWeight.Normal
/**
 * The style comes from the suffix: "ITALIC" and "BOLD_ITALIC" are italic.
 */
private fun styleOf(style: String): FontStyle = if (style.uppercase().endsWith("ITALIC")) FontStyle.Italic else FontStyle.Normal
/**
 * "CENTER" and any unknown value centre the text.
 */
private fun textAlignOf(alignment: String): TextAlign = when (alignment.uppercase()) { "LEFT", "START" -> TextAlign.Start; "RIGHT", "END" -> TextAlign.End; else -> TextAlign.Center }
/**
 * This uses the same names as textAlignOf, so a column and the text inside it align the same way.
 */
private fun horizontalOf(alignment: String): Alignment.Horizontal = when (alignment.uppercase()) { "LEFT", "START" -> Alignment.Start; "RIGHT", "END" -> Alignment.End; else -> Alignment.CenterHorizontally }
/**
 * "STRETCH" fills the bounds and distorts the image; any unknown name fits the whole image inside.
 */
private fun scaleOf(scale: String): ContentScale = when (scale.uppercase()) { "CROP", "ZOOM", "FILL" -> ContentScale.Crop; "STRETCH" -> ContentScale.FillBounds; else -> ContentScale.Fit }

/** Replaces the media placeholders used by text and panel lines, e.g. "{title} – {artist}". */
private fun fillPlaceholders(text: String, media: MediaState): String = text
    .replace("{title}", media.title ?: "")
    .replace("{artist}", media.artist ?: "")
    .replace("{album}", media.album ?: "")
    .replace("{source}", media.sourceName ?: "")

/**
 * For example, 125 000 ms gives "2:05". Negative values show "0:00". The minutes are not wrapped,
 * so one hour shows "60:00".
 */
private fun formatTime(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Icons offered by the action-button settings, by name; other names show a touch icon. */
private fun actionIconFor(name: String?): ImageVector = when (name?.uppercase()) {
    "MUSIC" -> Icons.Default.MusicNote; "RADIO" -> Icons.Default.Radio; "TV" -> Icons.Default.Tv; "VIDEO" -> Icons.Default.Movie
    "SETTINGS" -> Icons.Default.Settings; "APPS" -> Icons.Default.Apps; "VOICE" -> Icons.Default.Mic; "PLAY" -> Icons.Default.PlayArrow
    "PAUSE" -> Icons.Default.Pause; "NEXT" -> Icons.Default.SkipNext; "PREV" -> Icons.Default.SkipPrevious; "PODCAST" -> Icons.Default.Podcasts
    "MAP" -> Icons.Default.Map; "NAVIGATION" -> Icons.Default.Navigation; "AUTO" -> Icons.Default.DirectionsCar; "MQTT" -> Icons.Default.Hub
    "RESET" -> Icons.Default.RestartAlt; "SCREEN" -> Icons.Default.Fullscreen; "LAYOUT" -> Icons.Default.Dashboard; "PAGE" -> Icons.Default.ViewCarousel
    "RESIZE" -> Icons.Default.AspectRatio; "VISIBILITY" -> Icons.Default.Visibility; "EDIT" -> Icons.Default.Edit; "CANBUS" -> Icons.Default.Cable
    "SWAP" -> Icons.Default.SwapHoriz
    else -> Icons.Default.TouchApp
}

/** Taps, double taps and long presses each run their own action list; empty lists are not listened for. */
private fun Modifier.tapActions(enabled: Boolean, onAction: (List<Action>) -> Unit, tap: List<Action> = emptyList(), doubleTap: List<Action> = emptyList(), longTap: List<Action> = emptyList()): Modifier =
    if (!enabled || (tap.isEmpty() && doubleTap.isEmpty() && longTap.isEmpty())) this
    else pointerInput(tap, doubleTap, longTap) {
        // A null callback leaves that gesture unhandled. With no double-tap list,
        // detectTapGestures does not wait for a second tap before a single tap fires.
        detectTapGestures(
            onTap = if (tap.isNotEmpty()) { _ -> onAction(tap) } else null,
            onDoubleTap = if (doubleTap.isNotEmpty()) { _ -> onAction(doubleTap) } else null,
            onLongPress = if (longTap.isNotEmpty()) { _ -> onAction(longTap) } else null,
        )
    }

/**
 * The content is centred in a box that fills the tile.
 */
@Composable
private fun CenterBox(content: @Composable () -> Unit) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }

/**
 * The text is cut to two lines with an ellipsis. A null colour falls back to the current content
 * colour.
 */
@Composable
private fun StyledText(text: String, size: Int, color: Long?, family: String?, style: String, alignment: String) = Text(
    text, color = colorOf(color, LocalContentColor.current), fontSize = size.sp, fontFamily = familyOf(family), fontWeight = weightOf(style),
    fontStyle = styleOf(style), textAlign = textAlignOf(alignment), maxLines = 2, overflow = TextOverflow.Ellipsis,
)

@Composable
private fun Placeholder(icon: ImageVector, title: String, subtitle: String?) {
    // The dark background and white text are fixed, whatever the theme or content colour.
    Column(Modifier.fillMaxSize().background(Color(0xFF263238)), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, title, Modifier.size(40.dp), tint = Color.White.copy(alpha = 0.8f))
        Text(title, color = Color.White, fontSize = 14.sp)
        // A null or blank subtitle is left out instead of drawn as an empty row.
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Icon with an optional label, the common body of the button elements. CLASSIC draws them bare;
 * MODERN, SQUARE and CIRCLE put them on a translucent rounded, square or round plate.
 */
@Composable
private fun IconLabel(
    label: String, showLabel: Boolean, textColor: Long?, fontSize: Int, fontFamily: String?, fontStyle: String, design: String, alignment: String,
    enabled: Boolean, onClick: () -> Unit, background: Long? = null, cornerRadius: Int = 16, icon: @Composable () -> Unit,
) {
    // "CIRCLE" is round and "SQUARE" has 4 dp corners. Every other design uses cornerRadius, which
    // defaults to 16 dp.
    val shape = when (design.uppercase()) { "CIRCLE" -> CircleShape; "SQUARE" -> RoundedCornerShape(4.dp); else -> RoundedCornerShape(cornerRadius.dp) }
    // An explicit background colour takes precedence over the design's plate. "CLASSIC" and any
    // unknown design get a transparent plate.
    val plate = background?.let { Color(it) } ?: if (design.uppercase() in listOf("MODERN", "SQUARE", "CIRCLE")) Color.White.copy(alpha = 0.12f) else Color.Transparent
    Column(
        Modifier.fillMaxSize().clip(shape).background(plate).clickable(enabled = enabled, onClick = onClick).padding(4.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = horizontalOf(alignment),
    ) {
        // The icon is drawn above the optional label, and both follow the given horizontal
        // alignment.
        icon()
        if (showLabel) StyledText(label, fontSize, textColor, fontFamily, fontStyle, alignment)
    }
}

@Composable
private fun MediaButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The icon fills 80% of the button and takes the current content colour.
    IconButton(onClick = onClick, enabled = enabled, modifier = modifier) { Icon(icon, null, Modifier.fillMaxSize(0.8f), tint = LocalContentColor.current) }
}

@Composable
private fun Cover(media: MediaState, scale: ContentScale = ContentScale.Crop) {
    // The in-memory artwork comes first, then the artwork URL, and otherwise a music note on gray.
    val art = media.artwork
    when {
        art != null -> Image(art.asImageBitmap(), media.title, Modifier.fillMaxSize(), contentScale = scale)
        media.artworkUrl != null -> AsyncImage(media.artworkUrl, media.title, Modifier.fillMaxSize(), contentScale = scale)
        else -> Box(Modifier.fillMaxSize().background(Color.DarkGray), contentAlignment = Alignment.Center) { Icon(Icons.Default.MusicNote, null, Modifier.fillMaxSize(0.5f), tint = Color.White) }
    }
}

@Composable
private fun StationButton(name: String, iconPath: String?, showLabel: Boolean, iconSize: Int, color: Long?, fallback: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // The default background is translucent white. enabled false disables the click without
    // changing how the button looks.
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(colorOf(color, Color.White.copy(alpha = 0.1f))).clickable(enabled = enabled, onClick = onClick), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null or blank icon path shows the fallback vector in place of a loaded image.
        if (iconPath.isNullOrBlank()) Icon(fallback, name, Modifier.size(iconSize.dp), tint = LocalContentColor.current)
        else AsyncImage(iconPath, name, Modifier.size(iconSize.dp), contentScale = ContentScale.Fit)
        if (showLabel) Text(name, color = LocalContentColor.current, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun StationList(orientation: String, spacing: Int, count: Int, item: @Composable (Int) -> Unit) {
    // The rows have no keys, so Compose identifies them by position, and every row shares one
    // content type.
    if (orientation.uppercase() == "HORIZONTAL") LazyRow(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(spacing.dp), verticalAlignment = Alignment.CenterVertically) { items(count, contentType = TvStationsNoKey) { item(it) } }
    else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(spacing.dp)) { items(count, contentType = TvStationsNoKey) { item(it) } }
}

@Composable
private fun rememberAppInfo(packageName: String?): AppInfo? {
    val context = LocalContext.current
    // The result is remembered per package name. An unset name, or a lookup that throws, such as
    // the NameNotFoundException for an uninstalled package, gives null.
    return remember(packageName) {
        packageName?.let { pkg ->
            runCatching {
                val pm = context.packageManager
                val info = pm.getApplicationInfo(pkg, 0)
                AppInfo(pkg, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info))
            }.getOrNull()
        }
    }
}

@Composable
internal fun AppIcon(app: AppInfo?, size: Int, tint: Long?) {
    // The drawable is turned into a bitmap once per app. If the conversion fails or the app is
    // null, the generic Apps icon is drawn, tinted with tint or the content colour.
    val bitmap = remember(app) { app?.let { runCatching { it.icon.toBitmap().asImageBitmap() }.getOrNull() } }
    if (bitmap != null) Image(bitmap, app?.label, Modifier.size(size.dp))
    else Icon(Icons.Default.Apps, app?.label, Modifier.size(size.dp), tint = colorOf(tint, LocalContentColor.current))
}

/** Playback position, advanced once a second while playing from the last reported position. */
@Composable
private fun rememberPlaybackPosition(media: MediaState): Long {
    // now is only a clock reading; a new value triggers recomposition, which recomputes the
    // position.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The loop restarts whenever play state or the reported position changes, and it ends once
    // playback stops.
    LaunchedEffect(media.isPlaying, media.position) {
        while (media.isPlaying) { delay(1000); now = SystemClock.elapsedRealtime() }
    }
    // For example, position 30 000 reported at lastUpdateTime 1 000 000 with now at 1 005 000
    // gives 35 000. While paused, or with no update time, the reported position is used as it
    // stands.
    val elapsed = if (media.isPlaying && media.lastUpdateTime > 0) (now - media.lastUpdateTime).coerceAtLeast(0) else 0
    // The estimate is capped at the duration when the duration is known, so the bar cannot run
    // past the end.
    return (media.position + elapsed).let { if (media.duration > 0) it.coerceAtMost(media.duration) else it }
}

@Composable
private fun ClockElement(c: ElementConfig.Clock) {
    var now by remember { mutableStateOf(Date()) }
    // With seconds the clock ticks every second. Without seconds it sleeps until the next minute
    // boundary: at 42 000 ms past the minute it waits 18 000 ms.
    LaunchedEffect(c.showSeconds) { while (true) { now = Date(); delay(if (c.showSeconds) 1000 else 60_000 - System.currentTimeMillis() % 60_000) } }
    // The 24-hour setting gives "HH:mm" or "HH:mm:ss". The 12-hour setting gives "h:mm a" or
    // "h:mm:ss a".
    val pattern = (if (c.use24h) "HH:mm" else "h:mm") + (if (c.showSeconds) ":ss" else "") + (if (c.use24h) "" else " a")
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A new formatter is made on each recomposition and follows the device locale.
        StyledText(SimpleDateFormat(pattern, Locale.getDefault()).format(now), c.fontSize, c.textColor, c.fontFamily, c.fontStyle, "CENTER")
        // The date line appears only when dateFontSize is greater than zero.
        if (c.dateFontSize > 0) StyledText(SimpleDateFormat("EEE, d. MMM", Locale.getDefault()).format(now), c.dateFontSize, c.textColor, c.dateFontFamily, c.dateFontStyle, "CENTER")
    }
}

@Composable
private fun LyricsElement(c: ElementConfig.Lyrics, media: MediaState, interactive: Boolean, act: (List<Action>) -> Unit) {
    // All lyric flows come from the shared media manager, not from the MediaState passed in.
    val manager = (LocalContext.current.applicationContext as DriveHubApplication).container.mediaManager
    val lines by manager.lyrics.collectAsState()
    val plain by manager.plainLyrics.collectAsState()
    val loading by manager.lyricsLoading.collectAsState()
    val position = rememberPlaybackPosition(media)
    // The active line is the last one that has already started. Before the first timestamp this is
    // -1, and nothing is highlighted.
    val active = lines.indexOfLast { it.timeMs <= position }
    val listState = rememberLazyListState()
    LaunchedEffect(active) { if (active > 0) listState.animateScrollToItem((active - 2).coerceAtLeast(0)) }
    val textColor = colorOf(c.textColor, LocalContentColor.current)
    Box(Modifier.fillMaxSize().tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions), contentAlignment = Alignment.Center) {
        when {
            lines.isNotEmpty() -> {
                // Without activeTextColor, the active line uses a fixed default colour.
                val item = LyricsItem(lines, active, colorOf(c.activeTextColor, Color(0xFFFFD700)), textColor, c.fontSize.sp, textAlignOf(c.alignment))
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Keys join index and timestamp, so two lines with the same timestamp still
                    // get distinct keys.
                    items(lines.size, key = LyricsKey({ i, l -> "$i:${l.timeMs}" }, lines), contentType = LyricsContentType(lines)) { i -> item(this, i) }
                }
            }
            // Unsynced lyrics are shown only when the config allows it and the text is not blank.
            // They scroll freely, with no highlighting.
            c.showPlainIfNoSynced && !plain.isNullOrBlank() ->
                Text(plain!!, Modifier.fillMaxSize().verticalScroll(rememberScrollState()), color = textColor, fontSize = c.fontSize.sp, textAlign = textAlignOf(c.alignment), fontFamily = familyOf(c.fontFamily))
            else -> Text(if (loading) "Loading lyrics…" else "No lyrics", color = textColor.copy(alpha = 0.6f), fontSize = c.fontSize.sp)
        }
    }
}

@Composable
private fun MapElement(cfg: ElementConfig.Map, isEditMode: Boolean, preview: Boolean, onConfigChange: (ElementConfig) -> Unit, act: (List<Action>) -> Unit) {
    val context = LocalContext.current
    // The Google map needs Play services; without them (or for other providers) a plain map tile
    // shows the configuration instead.
    val hasPlayServices = remember { runCatching { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS }.getOrDefault(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Previews never build the live map; they get the summary tile instead.
        if (cfg.provider.uppercase() == "GOOGLE" && hasPlayServices && !preview) GoogleMapView(cfg)
        else Placeholder(Icons.Default.Map, cfg.title, "${cfg.provider} · ${cfg.mapType} · zoom ${cfg.zoomLevel}")
        if (cfg.showOverlayButton) {
            // The drag offset lives only in this composition and is added to the stored position
            // while the button is moved.
            val drag = remember { mutableStateOf(Offset.Zero) }
            val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
            // overlayButtonX and overlayButtonY are fractions of the tile. For X 0.5 on an 800 px
            // tile the centre is at 400 px, and subtracting 24 dp centres the 48 dp button there.
            // The zero-size guard above keeps the fractions finite.
            Box(
                Modifier.offset { IntOffset((cfg.overlayButtonX * w + drag.value.x - 24.dp.toPx()).roundToInt(), (cfg.overlayButtonY * h + drag.value.y - 24.dp.toPx()).roundToInt()) }
                    .size(48.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                    .pointerInput(cfg, isEditMode, w, h) { handleMapPointerInput(preview, isEditMode, cfg, w, h, onConfigChange, drag, act) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.TouchApp, "Map action", tint = Color.White) }
        }
    }
}

@Composable
private fun GoogleMapView(cfg: ElementConfig.Map) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cameraState = rememberCameraPositionState()
    // The permission is checked on each composition. The my-location layer and the updates below
    // run only once it is granted.
    val hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraState,
        properties = MapProperties(isTrafficEnabled = cfg.isTrafficEnabled, isMyLocationEnabled = hasLocation, mapType = runCatching { MapType.valueOf(cfg.mapType.uppercase()) }.getOrDefault(MapType.NORMAL)),
        uiSettings = MapUiSettings(zoomControlsEnabled = false),
    )
    // Updates are registered again when the zoom level or the permission changes.
    DisposableEffect(cfg.zoomLevel, hasLocation) {
        if (!hasLocation) return@DisposableEffect GoogleMapNoOpDisposable()
        val client = LocationServices.getFusedLocationProviderClient(context)
        val callback = GoogleMapLocationCallback(cameraState, scope, cfg, 45f)
        // Location is requested with high accuracy every 1000 ms and delivered on the main looper.
        client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(), callback, Looper.getMainLooper())
        // The client and callback go to the returned disposable, which runs when the effect's keys
        // change or the map leaves composition.
        GoogleMapLocationDisposable(client, callback)
    }
}

@Composable
private fun PlexBrowserElement(
    c: ElementConfig.PlexBrowser, plexVm: PlexViewModel?, interactive: Boolean, act: (List<Action>) -> Unit,
    onPlay: (PlexMetadata) -> Unit, onAddToPlaylist: (PlexMetadata) -> Unit,
) {
    // Without a Plex view model the tile shows a placeholder and returns before any state is
    // collected.
    if (plexVm == null) { Placeholder(Icons.Default.Movie, "Plex", c.libraryFilter ?: "Plex (Pro) is not linked"); return }
    // The filter is set before the libraries load, so the load uses it. Both steps run again when
    // the view model or the filter changes.
    LaunchedEffect(plexVm, c.libraryFilter) { plexVm.setLibraryFilter(c.libraryFilter); plexVm.loadLibraries() }
    val libraries by plexVm.libraries.collectAsState()
    val content by plexVm.content.collectAsState()
    val onDeck by plexVm.continueWatching.collectAsState()
    // The server URL and token are passed on as State objects, not read here, so this function
    // does not recompose when they change.
    val serverUrl = plexVm.serverUrl.collectAsState()
    val token = plexVm.token.collectAsState()
    // The selected library lives only in this composition; it is not saved to the config.
    val selectedLibrary = remember { mutableStateOf<String?>(null) }
    // Play and add-to-playlist do nothing unless the element is interactive.
    val play: (PlexMetadata) -> Unit = { if (interactive) onPlay(it) }
    val add: (PlexMetadata) -> Unit = { if (interactive) onAddToPlaylist(it) }
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(c.cornerRadius.dp)).tapActions(interactive, act, doubleTap = c.doubleTapActions, longTap = c.longTapActions)) {
        if (!c.hideHeader) {
            val libraryItem = LibraryItemContent(libraries, plexVm, selectedLibrary)
            // The library chips sit in a single-row horizontal grid 48 dp high, keyed by library
            // key.
            LazyHorizontalGrid(GridCells.Fixed(1), Modifier.fillMaxWidth().height(48.dp)) {
                items(libraries.size, key = ItemKeyLookup({ (it as ch.renridex.drivehub.media.plex.PlexDirectory).key }, libraries), contentType = ItemContentTypeLookup(DefaultItemContentType, libraries)) { i -> libraryItem(this, i) }
            }
            if (onDeck.isNotEmpty()) {
                val deckItem = PlexBrowserItemContent(onDeck, play, add, serverUrl, token)
                LazyRow(Modifier.fillMaxWidth()) { items(onDeck.size) { i -> deckItem(this, i) } }
            }
        }
        // The grid column count is at least 1. One handler is passed for both play slots.
        val gridItem = PlexBrowserGridItemContent(content, c, false, play, play, add, serverUrl, token)
        LazyVerticalGrid(GridCells.Fixed(c.gridColumns.coerceAtLeast(1)), Modifier.weight(1f)) {
            items(content.size, key = ItemKeyLookup({ (it as PlexMetadata).ratingKey }, content), contentType = ItemContentTypeLookup(DefaultItemContentType, content)) { i -> gridItem(this, i) }
        }
        // The reload button appears only when both the content and the library list are empty.
        if (content.isEmpty() && libraries.isEmpty()) TextButton(onClick = { plexVm.loadLibraries() }) { Text("Reload Plex") }
    }
}
