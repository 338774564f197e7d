/*
 * Holds the stored settings of every launcher element kind as one sealed family of immutable data
 * classes, so callers can handle them with an exhaustive when over the subclasses. Several kinds
 * embed further serializable values: Action lists for taps and buttons, Panel.Line rows, an
 * optional ColorProfile for OBD gauges, and whole LauncherElement children for Group. Because of
 * that, all of those types must also be serializable for this class to compile. Choices such as
 * design, fontStyle, alignment and orientation are plain strings, so any stored value decodes and
 * it is up to the reader to interpret it. Edits are made with copy, which keeps every other field
 * as it was.
 */
package ch.renridex.drivehub.domain

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base class for element-specific configurations
 *
 * Element-specific configuration based on element type.
 *
 * Display settings for each kind of element.
 *
 * Serializable configuration of an element; each subtype is identified by its serial name.
 *
 * Each subtype is encoded with a type discriminator taken from its SerialName.
 *
 * Subclasses encode polymorphically, and fields missing from the input take their declared
 * defaults.
 *
 * Being sealed, every subclass is registered for polymorphic decoding automatically.
 *
 * Fields missing from input take the defaults below.
 *
 * Subclasses serialize polymorphically, and each SerialName is the stored type tag, so renaming
 * one breaks decoding of already saved configs.
 *
 * Sealed, so each subclass is written with a type discriminator and read back as the matching
 * subclass.
 *
 * Subclasses are encoded with their SerialName as discriminator; renaming one breaks decoding of
 * existing data.
 *
 * Sealed, so subclasses decode polymorphically without manual registration.
 */
@Serializable
sealed class ElementConfig {

    /**
     * A button that owns its own Action list, which defaults to empty, so a newly created button
     * decodes with a label of "Action" and no actions. Its text style fields (textColor, fontSize,
     * fontFamily, fontStyle, alignment) repeat the set used by most other button kinds below.
     */
    @Serializable
    @SerialName("action_button")
    data class ActionButton(
        val actions: List<Action> = emptyList(),
        val label: String = "Action",
        val icon: String? = null,
        val iconColor: Long? = null,
        val iconSize: Int = 48,
        val design: String = "CLASSIC",
        val showLabel: Boolean = true,
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()

    /**
     * The launch target is split into packageName and className. Both are nullable and default to
     * null, so a button can be saved before either is filled in. Compared with ActionButton,
     * design defaults to "ICON", and the class adds backgroundColor and cornerRadius, which
     * defaults to 16.
     */
    @Serializable
    @SerialName("app_button")
    data class AppButton(
        val packageName: String?  = null,
        val className: String?    = null,
        val showLabel: Boolean    = true,
        val customLabel: String?  = null,
        val design: String        = "ICON",
        val backgroundColor: Long? = null,
        val iconColor: Long?       = null,
        val textColor: Long?       = null,
        val fontSize: Int          = 14,
        val fontFamily: String?    = null,
        val fontStyle: String      = "NORMAL",
        val alignment: String      = "CENTER",
        val iconSize: Int          = 48,
        val cornerRadius: Int      = 16,
    ) : ElementConfig()

    /**
     * Stores only appearance, with no target and no action list. Its fields and defaults are the
     * same as those of SettingsButton.
     */
    @Serializable
    @SerialName("app_drawer_button")
    data class AppDrawerButton(
        val iconColor: Long? = null,        // Hexadezimal als Long
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        val iconSize: Int = 48,             // Icon-Größe
        val textColor: Long? = null,        // Hexadezimal als Long
        val fontSize: Int = 14,
        val fontFamily: String? = null,     // Schriftart
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
    ) : ElementConfig()

    /**
     * Holds a hosted widget binding. appWidgetId starts at AppWidgetConfig.UNBOUND_ID, and both
     * provider fields default to null, so a tile with no widget still round-trips through
     * serialization.
     */
    @Serializable
    @SerialName("app_widget")
    data class AppWidget(
        val appWidgetId: Int = AppWidgetConfig.UNBOUND_ID,
        val providerPackage: String? = null,
        val providerClassName: String? = null,
    ) : ElementConfig()

    /**
     * voiceStartMode is kept as a string defaulting to "AUTO_TRY_ALL". Because it is plain text,
     * any mode name in stored data decodes without error and is interpreted wherever it is read.
     * An Action list sits beside it, defaulting to empty.
     */
    @Serializable
    @SerialName("assistant_button")
    data class AssistantButton(
        // Appearance Control
        val iconColor: Long? = null,
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        
        // Behavior
        val voiceStartMode: String = "AUTO_TRY_ALL",
        val actions: List<Action> = emptyList(),

        // Text style
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val iconSize: Int = 48,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()

    /** Per-element configuration for a camera feed. */
    @Serializable
    @SerialName("camera")
    data class Camera(
        /** Label of the tile. */
        val label: String = "Camera",
        /** Identifier of the camera this tile shows, or null when none is set. */
        val cameraId: String? = null,
        /** Render the feed mirrored. */
        val showMirror: Boolean = false,
        /** Rotation applied to the feed. */
        val rotation: Int = 0,
        /** Actions fired when this tile is double-tapped. */
        val doubleTapActions: List<Action> = emptyList(),
        /** Actions fired when this tile is long-tapped. */
        val longTapActions: List<Action> = emptyList(),
    ) : ElementConfig()

    /** Configuration of the climate-control element. */
    @Serializable
    @SerialName("climate_control")
    data class ClimateControl(
        /** Show the temperature section. */
        val showTemperature: Boolean = true,
        /** Show the fan-speed section. */
        val showFanSpeed: Boolean = true,
    ) : ElementConfig()

    /**
     * Carries two separate text styles. The date-prefixed fields have their own size, family and
     * style, defaulting to 24 and "NORMAL", while the unprefixed fontSize defaults to 48. use24h
     * defaults to true and showSeconds to false.
     */
    @Serializable
    @SerialName("clock")
    data class Clock(
        val showSeconds: Boolean = false,
        val use24h: Boolean = true,
        val textColor: Long? = null,
        val fontSize: Int = 48,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val dateFontSize: Int = 24,
        val dateFontFamily: String? = null,
        val dateFontStyle: String = "NORMAL",
    ) : ElementConfig()

    /**
     * orientation is a string defaulting to "HORIZONTAL", whereas the station and video lists
     * below default theirs to "VERTICAL".
     */
    @Serializable
    @SerialName("driving_mode_selector")
    data class DrivingModeSelector(
        val showLabels: Boolean = true,
        val orientation: String = "HORIZONTAL",
        val design: String = "CLASSIC",
        val fontSize: Int = 12,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /**
     * children holds complete LauncherElement values inline rather than references, so encoding a
     * Group writes every child along with it. clipContent defaults to false.
     */
    @Serializable
    @SerialName("group")
    data class Group(
        val children: List<LauncherElement> = emptyList(),
        val clipContent: Boolean = false
    ) : ElementConfig()

    /**
     * Icon-specific configuration
     */
    @Serializable
    @SerialName("icon")
    data class Icon(
        // Icon source
        val sourceType: String = "WEATHER_CONDITION",
        val customPath: String? = null,  // Path to custom icon file

        // Icon properties
        val size: Int = 48,
        val tint: Long? = null,  // Optional tint color
        val fallbackIcon: String? = null,  // Fallback icon identifier

        // Positioning
        val alignment: String = "CENTER"
    ) : ElementConfig()

    /**
     * activeTextColor is the only colour here with a non-null default. If the field is missing,
     * the data decodes to that value rather than to null; only an explicit null in the stored data
     * clears it. showPlainIfNoSynced defaults to true.
     */
    @Serializable
    @SerialName("lyrics")
    data class Lyrics(
        val fontSize: Int = 18,
        val textColor: Long? = null,
        val activeTextColor: Long? = 0xFFFFD700,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
        val showPlainIfNoSynced: Boolean = true,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * This companion is empty but gives other code a receiver for extension functions declared on
     * ElementConfig.Companion. The serialization plugin also places the generated serializer() for
     * this sealed class on it.
     */
    companion object

    /**
     * provider, mapType and themeMode are strings, so names unknown to the reader still decode.
     * The overlay button position is two Floats, each defaulting to 0.8f. The button's Action list
     * is only one of several settings, and it sits beside the showOverlayButton flag, which
     * defaults to false.
     */
    @Serializable
    @SerialName("map")
    data class Map(
        val title: String = "Map",
        val zoomLevel: Float = 15f,
        val isTrafficEnabled: Boolean = true,
        val provider: String = "GOOGLE",
        val mapType: String = "NORMAL",
        val themeMode: String = "AUTO",
        val showOverlayButton: Boolean = false,
        val overlayButtonX: Float = 0.8f,
        val overlayButtonY: Float = 0.8f,
        val overlayButtonActions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * The only stored behaviour is showTitle and an Action list. playerPackage is nullable and
     * defaults to null.
     */
    @Serializable
    @SerialName("media")
    data class Media(
        val showTitle: Boolean = true,
        val playerPackage: String? = null,
        val actions: List<Action> = emptyList(),
    ) : ElementConfig()

    /**
     * Blur and dim come in two pairs, a plain pair and a Fanart-suffixed pair. Their defaults are
     * 20 and 0.5f for the plain pair and 0 and 0.3f for the Fanart pair. useFanart defaults to
     * false, and cornerRadius defaults to 0.
     */
    @Serializable
    @SerialName("media_background")
    data class MediaBackground(
        val blurRadius: Int = 20,
        val dimAmount: Float = 0.5f,
        val blurRadiusFanart: Int = 0,
        val dimAmountFanart: Float = 0.3f,
        val cornerRadius: Int = 0,
        val useFanart: Boolean = false,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList(),
    ) : ElementConfig()

    /**
     * barColor is null when unset, and showTimes defaults to true.
     */
    @Serializable
    @SerialName("media_progress")
    data class MediaProgress(
        val barColor: Long? = null,
        val showTimes: Boolean = true,
    ) : ElementConfig()

    /**
     * The source is identified by sourceId and targetPackage, both nullable. iconSize defaults to
     * 32, below the 48 default of the other button kinds.
     */
    @Serializable
    @SerialName("media_source_button")
    data class MediaSourceButton(
        val sourceId: String? = null,
        val targetPackage: String? = null,
        val customLabel: String? = null,
        val showLabel: Boolean = true,
        val iconColor: Long? = null,
        val iconSize: Int = 32,
        val design: String = "CLASSIC",
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
    ) : ElementConfig()

    /**
     * barCount is an Int defaulting to 24 and is not bounded here, so a stored 0 or a negative
     * value decodes as it is.
     */
    @Serializable
    @SerialName("media_visualizer")
    data class MediaVisualizer(
        val barCount: Int = 24,
        val color: Long? = null,
    ) : ElementConfig()

    // ─── Navigation info widget ──────────────────────────────────
    @Serializable
    @SerialName("navigation_info")
    data class NavigationInfo(
        val showNextTurn: Boolean = true,
        val showDistance: Boolean = true,
        val showEta: Boolean = true,
        val fontSize: Int = 16,
        val textColor: Long? = null,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    // ─── Generic panel ───────────────────────────────────────────
    @Serializable
    @SerialName("panel")
    data class Panel(
        val contentType: String = "TEXT",
        val lines: List<Line> = listOf(
            Line("{title}"),
            Line("{artist}")
        ),
        val fontSize: Int = 16,
        val textColor: Long? = null,
        val alignment: String = "CENTER",
        val verticalAlignment: String = "CENTER",
        val backgroundColor: Long = 0x40000000,
        val cornerRadius: Int = 12,
        val padding: Int = 8,
        val maxLines: Int = 5,
        val overflow: String = "ELLIPSIS"
    ) : ElementConfig() {
        // Line is not an ElementConfig subclass and carries no SerialName. It is therefore encoded
        // as a plain nested object inside Panel.lines, without a type tag. fontSize and color are
        // nullable and default to null, and bold defaults to false. The two default lines only
        // apply when lines is missing from the data; an explicit empty list stays empty.
        @Serializable
        data class Line(
            val text: String = "",
            val fontSize: Int? = null,
            val color: Long? = null,
            val bold: Boolean = false,
            val fontFamily: String? = null,
            val fontStyle: String = "NORMAL",
        )
    }

    /**
     * imageUrl defaults to null and contentScale is a string defaulting to "FIT". The rotation
     * interval is an Int count of minutes defaulting to 0. Tap behaviour is two separate Action
     * lists, both empty by default.
     */
    @Serializable
    @SerialName("photo_frame")
    data class PhotoFrame(
        // Bild-URL
        val imageUrl: String? = null,
        // Skalierung (standardmässig FIT)
        val contentScale: String = "FIT",
        // Ecken-Radius (12 = standard)
        val cornerRadius: Int = 12,
        // Automatische Rotation in Minuten
        val autoRotateIntervalMinutes: Int = 0,
        // Grösse des Platzhalter-Icons
        val placeholderIconSize: Int = 48,
        // Aktionen bei Doppeltipp
        val doubleTapActions: List<Action> = emptyList(),
        // Aktionen bei langem Druck
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * libraryFilter is nullable and defaults to null. gridColumns is an Int defaulting to 3 with
     * no bound enforced here. hideHeader defaults to false and showLabels to true.
     */
    @Serializable
    @SerialName("plex_browser")
    data class PlexBrowser(
        val libraryFilter: String? = null,
        val hideHeader: Boolean = false,
        val showLabels: Boolean = true,
        val gridColumns: Int = 3,
        val cornerRadius: Int = 12,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions:   List<Action> = emptyList(),
    ) : ElementConfig()

    // Configuration for displaying a radio station as a button
    @Serializable
    @SerialName("radio_station_button")
    data class RadioStationButton(
        val stationId: Long? = null,
        val color: Long? = null,
        val showLabel: Boolean = true,
        val iconSize: Int = 32
    ) : ElementConfig()

    /**
     * This class has the same six fields and defaults as TvStationsList and VideosList. In stored
     * data only the type tag tells them apart, so each can gain fields without affecting the
     * others.
     */
    @Serializable
    @SerialName("radio_stations_list")
    data class RadioStationsList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /** Rectangle element using a filled color or a gradient */
    @Serializable
    @SerialName("rectangle")
    data class Rectangle(
        val color: Long = 0x40000000,
        val cornerRadius: Int = 12,
        val borderSize: Int = 0,
        val borderColor: Long? = null,
        val useGradient: Boolean = false,
        val gradientEndColor: Long? = 0xFF000000,
        val gradientVertical: Boolean = true
    ) : ElementConfig()

    /**
     * Its field set and defaults match AppDrawerButton exactly. The two encode to the same fields
     * and differ only in their SerialName tag.
     */
    @Serializable
    @SerialName("settings_button")
    data class SettingsButton(
        val iconColor: Long? = null,
        val showLabel: Boolean = true,
        val design: String = "CLASSIC",
        val iconSize: Int = 48,
        val textColor: Long? = null,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER"
    ) : ElementConfig()

    /**
     * Two independently styled lines are stored, each with its own size, colour, font family and
     * style under the 1 and 2 suffixes, while alignment and actions are shared. The default texts
     * "{title}" and "{artist}" are the same as the two default Panel lines.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val line1: String = "{title}",
        val line2: String = "{artist}",
        val size1: Int = 18,
        val size2: Int = 14,
        val color1: Long? = null,   // Color value, null when unset
        val color2: Long? = null,   // Color value, null when unset
        val fontFamily1: String? = null,
        val fontFamily2: String? = null,
        val fontStyle1: String = "NORMAL",
        val fontStyle2: String = "NORMAL",
        val alignment: String = "CENTER",
        val actions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * size defaults to 24, which is half of the 48 used by most icon sizes here.
     */
    @Serializable
    @SerialName("status_icon")
    data class StatusIcon(
        val color: Long? = null,    // Color value, null when unset
        val size: Int = 24
    ) : ElementConfig()

    /**
     * maxVisible is an Int defaulting to 8. No bound is enforced here, so a stored 0 decodes as it
     * is.
     */
    @Serializable
    @SerialName("shortcuts")
    data class Shortcuts(
        val maxVisible: Int = 8,    // Maximum shortcuts to display
        val iconSize: Int = 48
    ) : ElementConfig()

    /**
     * A TV-station button. [stationId] is the chosen station, or null when
     * none is set.
     */
    @SerialName("tv_station_button")
    @Serializable
    data class TvStationButton(
        val stationId: Long? = null,
        /** Packed colour value, null when none is set. */
        val color: Long? = null,
        val showLabel: Boolean = true,
        val iconSize: Int = 32,
    ) : ElementConfig()

    /**
     * This class mirrors RadioStationsList and VideosList field for field, including the
     * "VERTICAL" orientation default and the spacing of 8.
     */
    @Serializable
    @SerialName("tv_stations_list")
    data class TvStationsList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /**
     * The fully qualified annotation has the same effect as the imported Serializable. autoScan
     * defaults to false and showClearButton to true.
     */
    @kotlinx.serialization.Serializable
    @SerialName("vehicle_health")
    data class VehicleHealth(
        val autoScan: Boolean = false,
        val showClearButton: Boolean = true,
        val fontSize: Int = 14,
        val textColor: Long? = null,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /**
     * The gauge range is minValue to maxValue, defaulting to 0f and 8000f. Both are stored
     * independently, so nothing in this class keeps minValue below maxValue. colorProfileId
     * defaults to "default", and customColorProfile is an optional ColorProfile encoded inline.
     * The three font sizes default to 0. shiftColor is a non-null Long written with the L suffix.
     */
    @kotlinx.serialization.Serializable
    @SerialName("vehicle_obd")
    data class VehicleObd(
        val pid: String = "010C",
        val widgetType: String = "ANALOG",
        val minValue: Float = 0f,
        val maxValue: Float = 8000f,
        val label: String? = null,
        val showLabel: Boolean = true,
        val showUnit: Boolean = true,
        val colorProfileId: String = "default",
        val customColorProfile: ColorProfile? = null,
        val enableShiftIndicator: Boolean = true,
        val shiftColor: Long = 0xFFFF0000L,
        val showDrivingMode: Boolean = true,
        val enablePeakHold: Boolean = true,
        val showDecimals: Boolean = true,
        val valueFontSize: Int = 0,
        val unitFontSize: Int = 0,
        val labelFontSize: Int = 0,
        val enableOverlay: Boolean = false
    ) : ElementConfig()

    /**
     * Both colours are non-null Longs. A literal such as 0xFFFFFFFF is 4294967295, which exceeds
     * Int.MAX_VALUE (2147483647), so Kotlin types it as Long and it stays positive in this field.
     */
    @Serializable
    @SerialName("vehicle_status")
    data class VehicleStatus(
        val carColor: Long = 0xFFFFFFFF,
        val openColor: Long = 0xFFFF4444,
    ) : ElementConfig()

    /**
     * contentScale is a string defaulting to "ZOOM", while PhotoFrame defaults to "FIT". autoPlay
     * defaults to true and showControls to false.
     */
    @Serializable
    @SerialName("video_player")
    data class VideoPlayer(
        val showControls: Boolean = false,
        val autoPlay: Boolean = true,
        val cornerRadius: Int = 16,
        val useMirror: Boolean = false,
        val contentScale: String = "ZOOM",
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()

    /**
     * This class shares its shape and defaults with both station lists. The Weather settings that
     * follow default to a 30-minute update interval and a "CELSIUS" unit string.
     */
    @Serializable
    @SerialName("videos_list")
    data class VideosList(
        val orientation: String = "VERTICAL",
        val spacing: Int = 8,
        val showIcons: Boolean = true,
        val fontSize: Int = 14,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /** Settings for weather elements. */
    @Serializable
    @SerialName("weather")
    data class Weather(
        val showCity: Boolean = true,
        val singleLine: Boolean = false,
        val unit: String = "CELSIUS",
        val textColor: Long? = null,
        val fontSize: Int = 16,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val updateIntervalMinutes: Int = 30,
    ) : ElementConfig()

}
