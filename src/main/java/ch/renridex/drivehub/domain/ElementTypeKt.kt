/*
 * Maps each element type to a short label for display, with the JVM class name fixed so callers
 * from Java reach it as ElementTypeKt.displayName.
 */
@file:JvmName("ElementTypeKt")

package ch.renridex.drivehub.domain

/**
 * Listed constants get fixed labels that need not match their names (VEHICLE_HEALTH reads "DTC
 * Scanner"), and any constant left out falls to the else branch, so adding one never breaks this
 * function.
 */
fun ElementType.displayName(): String {
    return when (this) {
        ElementType.MEDIA -> "Media Player"
        ElementType.MEDIA_PLAY_PAUSE -> "Play/Pause"
        ElementType.MEDIA_NEXT -> "Next Button"
        ElementType.MEDIA_PREV -> "Prev Button"
        ElementType.MEDIA_PROGRESS -> "Progress Bar"
        ElementType.MEDIA_COVER -> "Album Cover"
        ElementType.MEDIA_VISUALIZER -> "Visualizer"
        ElementType.MEDIA_BACKGROUND -> "Background"
        ElementType.VEHICLE_OBD -> "OBD Gauge"
        ElementType.APP_BUTTON -> "App Button"
        ElementType.DRIVING_MODE_SELECTOR -> "Driving Mode"
        ElementType.WIFI_STATUS -> "WiFi Icon"
        ElementType.CELLULAR_STATUS -> "Signal Icon"
        ElementType.BLUETOOTH_STATUS -> "BT Icon"
        ElementType.RADIO_STATIONS_LIST -> "Radio List"
        ElementType.RADIO_STATION_BUTTON -> "Radio Preset"
        ElementType.TV_STATIONS_LIST -> "TV List"
        ElementType.TV_STATION_BUTTON -> "TV Channel"
        ElementType.MEDIA_SOURCE_BUTTON -> "Media Source"
        ElementType.ACTION_BUTTON -> "Action Button"
        ElementType.NAVIGATION_INFO -> "Nav Info"
        ElementType.VIDEO_PLAYER -> "Video/TV"
        ElementType.PHOTO_FRAME -> "Photo Frame"
        ElementType.VIDEOS_LIST -> "Video Playlist"
        ElementType.APP_WIDGET -> "Widget"
        ElementType.ASSISTANT_BUTTON -> "Voice"
        ElementType.PLEX_BROWSER -> "Plex Browser"
        ElementType.VEHICLE_STATUS -> "Vehicle Status"
        ElementType.CLIMATE_CONTROL -> "Climate Control"
        ElementType.LYRICS -> "Lyrics"
        ElementType.VEHICLE_HEALTH -> "DTC Scanner"
        ElementType.PANEL -> "Panel"
        // For unlisted constants a name like FUEL_LEVEL would read "Fuel level", with only the
        // first letter uppercased, and Kotlin's lowercase and uppercase ignore the device locale.
        ElementType.ICON -> "Icon"
        // Other names: underscores to spaces, lowercased, first letter capitalized
        else -> name.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
    }
}
