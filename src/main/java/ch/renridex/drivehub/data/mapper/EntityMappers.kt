/*
 * Maps stored layout and element entities to their domain models and back. Element config and
 * pages are held as JSON strings and go through LauncherJson in both directions. Type and
 * page-switch behavior are stored as enum names. Reading an element tolerates corrupt stored
 * values by substituting per-field defaults, so one bad row still yields a usable element.
 */
package ch.renridex.drivehub.data.mapper

import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.domain.PageSwitchBehavior

/**
 * Layouts copy every field one to one with no parsing, so this mapping cannot fail on stored data.
 */
fun LayoutEntity.toDomain() = LauncherLayout(
    id = id,
    name = name,
    isActive = isActive,
    designWidth = designWidth,
    designHeight = designHeight,
    targetDpi = targetDpi,
)

/**
 * Each stored field recovers on its own. For example, an unknown type string becomes CLOCK while
 * valid pages are still kept.
 */
fun ElementEntity.toDomain(): LauncherElement {
    // Unparseable stored values fall back to safe defaults instead of failing the whole load
    val parsedType = runCatching { ElementType.valueOf(type) }.getOrDefault(ElementType.CLOCK)
    // The fallback config is chosen from parsedType, not from the raw string. An unreadable type
    // plus an unreadable config therefore yields a Clock config that matches the CLOCK type.
    val parsedConfig = runCatching { LauncherJson.decodeConfig(configJson) }
        .getOrElse { defaultConfigForType(parsedType) }
    // A pages decode failure drops all pages rather than keeping a partial list.
    val parsedPages = runCatching { LauncherJson.decodePages(pagesJson) }
        .getOrElse { emptyList() }
    val parsedBehavior = runCatching { PageSwitchBehavior.valueOf(pageSwitchBehavior) }
        .getOrDefault(PageSwitchBehavior.MANUAL_BUTTONS)
    // activePageIndex is clamped to the parsed pages. With 3 pages a stored 5 becomes 2, and with
    // no pages the upper bound is 0, so any value becomes 0.
    return LauncherElement(
        id = id,
        layoutId = layoutId,
        type = parsedType,
        x = x,
        y = y,
        width = width,
        height = height,
        zIndex = zIndex,
        visible = visible,
        config = parsedConfig,
        pages = parsedPages,
        activePageIndex = activePageIndex.coerceIn(0, (parsedPages.size - 1).coerceAtLeast(0)),
        pageSwitchBehavior = parsedBehavior,
        title = title,
    )
}

fun LauncherElement.toEntity(configJsonOverride: String? = null) = ElementEntity(
    id = id,
    layoutId = layoutId,
    type = type.name,
    x = x,
    y = y,
    width = width,
    height = height,
    zIndex = zIndex,
    visible = visible,
    configJson = configJsonOverride ?: LauncherJson.encodeConfig(config),
    pagesJson = LauncherJson.encodePages(pages),
    activePageIndex = activePageIndex,
    pageSwitchBehavior = pageSwitchBehavior.name,
    title = title,
)

/**
 * Because this is an exhaustive when expression without else, every ElementType constant needs its
 * own branch here.
 */
private fun defaultConfigForType(type: ElementType): ElementConfig = when (type) {
    ElementType.CLOCK -> ElementConfig.Clock()
    ElementType.WEATHER -> ElementConfig.Weather()
    // The three connectivity status types share one StatusIcon default, just as several media
    // types below share Media.
    ElementType.WIFI_STATUS -> ElementConfig.StatusIcon()
    ElementType.CELLULAR_STATUS -> ElementConfig.StatusIcon()
    ElementType.BLUETOOTH_STATUS -> ElementConfig.StatusIcon()
    ElementType.MEDIA_PLAY_PAUSE -> ElementConfig.Media()
    ElementType.MEDIA_NEXT -> ElementConfig.Media()
    ElementType.MEDIA_PREV -> ElementConfig.Media()
    ElementType.MEDIA_PROGRESS -> ElementConfig.MediaProgress()
    ElementType.MEDIA_COVER -> ElementConfig.Media()
    ElementType.MEDIA -> ElementConfig.Media()
    ElementType.MAP -> ElementConfig.Map()
    ElementType.CAMERA -> ElementConfig.Camera()
    ElementType.SHORTCUTS -> ElementConfig.Shortcuts()
    // This is the only branch that passes explicit constructor arguments instead of relying on
    // defaults.
    ElementType.VEHICLE_OBD -> ElementConfig.VehicleObd("010C", "ANALOG", 0f, 8000f)
    ElementType.MEDIA_VISUALIZER -> ElementConfig.MediaVisualizer()
    ElementType.MEDIA_BACKGROUND -> ElementConfig.MediaBackground()
    ElementType.RECTANGLE -> ElementConfig.Rectangle()
    ElementType.TEXT -> ElementConfig.Text()
    ElementType.APP_BUTTON -> ElementConfig.AppButton()
    ElementType.APP_WIDGET -> ElementConfig.AppWidget()
    ElementType.SETTINGS_BUTTON -> ElementConfig.SettingsButton()
    ElementType.APP_DRAWER_BUTTON -> ElementConfig.AppDrawerButton()
    ElementType.ASSISTANT_BUTTON -> ElementConfig.AssistantButton()
    ElementType.DRIVING_MODE_SELECTOR -> ElementConfig.DrivingModeSelector()
    ElementType.ACTION_BUTTON -> ElementConfig.ActionButton()
    ElementType.GROUP -> ElementConfig.Group()
    ElementType.RADIO_STATIONS_LIST -> ElementConfig.RadioStationsList()
    ElementType.RADIO_STATION_BUTTON -> ElementConfig.RadioStationButton()
    ElementType.MEDIA_SOURCE_BUTTON -> ElementConfig.MediaSourceButton()
    ElementType.NAVIGATION_INFO -> ElementConfig.NavigationInfo()
    ElementType.VIDEO_PLAYER -> ElementConfig.VideoPlayer()
    ElementType.PHOTO_FRAME -> ElementConfig.PhotoFrame()
    ElementType.VIDEOS_LIST -> ElementConfig.VideosList()
    ElementType.PLEX_BROWSER -> ElementConfig.PlexBrowser()
    ElementType.VEHICLE_STATUS -> ElementConfig.VehicleStatus()
    ElementType.CLIMATE_CONTROL -> ElementConfig.ClimateControl()
    ElementType.LYRICS -> ElementConfig.Lyrics()
    ElementType.VEHICLE_HEALTH -> ElementConfig.VehicleHealth()
    ElementType.PANEL -> ElementConfig.Panel()
    ElementType.ICON -> ElementConfig.Icon()
    ElementType.TV_STATIONS_LIST -> ElementConfig.TvStationsList()
    ElementType.TV_STATION_BUTTON -> ElementConfig.TvStationButton()
}
