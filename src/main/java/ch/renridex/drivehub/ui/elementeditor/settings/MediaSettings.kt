/*
 * Each public settings composable turns one element config into a column of controls and sends
 * every change through a local edit helper. That helper calls vm.updateActiveContent with a
 * transform that keeps the element type and swaps in the new config. The private row helpers at
 * the end of the file build the controls; each takes a current value and a callback and never
 * touches the view model. Colours cross that boundary through asColor and asArgb, and action lists
 * go through ActionsSection, which reads the media sources itself. Changing StationListControls or
 * StationButtonControls changes every element that shares them.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableMediaPlayers
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import kotlin.math.roundToInt

// Settings of the media, station, video, Plex and lyrics elements. Like the other settings, each
// control keeps the element type and writes a copy of the config this screen was drawn with.

/** Shared by MEDIA, MEDIA_PLAY_PAUSE, MEDIA_NEXT, MEDIA_PREV and MEDIA_COVER; [type] tells them apart. */
@Composable
fun MediaSettings(type: ElementType, c: ElementConfig.Media, vm: ElementEditorViewModel) {
    // The transform ignores the config it is given and returns n whole, so n must already carry
    // every field. Each settings composable below defines the same helper for its own config type.
    fun edit(n: ElementConfig.Media) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The picked players are appended after the null entry, so "Default Player" is always the
        // first menu item. PickerRow then labels the button with whichever pair matches
        // playerPackage.
        val players = rememberAvailableMediaPlayers()
        // null is the app-wide preferred player.
        PickerRow("Player", c.playerPackage, listOf<Pair<String?, String>>(null to "Default Player") + players) { edit(c.copy(playerPackage = it)) }
        // Title and tap actions belong to the full media card only.
        if (type == ElementType.MEDIA) {
            // Writes a copy with only showTitle changed, so the player and the actions come over
            // from c unchanged.
            SwitchRow("Show Title", c.showTitle) { edit(c.copy(showTitle = it)) }
            // Draws a divider, a title and an ActionListEditor for c.actions; the edited list
            // replaces the whole actions field.
            ActionsSection("Cover Tap Actions", c.actions, vm) { edit(c.copy(actions = it)) }
        }
    }
}

/**
 * Progress bar element: a switch for the times and a bar colour that the picker can also clear.
 */
@Composable
fun MediaProgressSettings(c: ElementConfig.MediaProgress, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.MediaProgress) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwitchRow("Show Times", c.showTimes) { edit(c.copy(showTimes = it)) }
        Text("Bar Color")
        // A null barColor gives the picker null, and a null from the picker is stored as null. Any
        // other colour passes through its ARGB Int, so opaque white 0xFFFFFFFF is the Int -1 and
        // is stored as -1L.
        ColorPickerRow(c.barColor.asColor(), { edit(c.copy(barColor = it.asArgb())) })
    }
}

/**
 * Visualizer element: the number of bars and their colour.
 */
@Composable
fun MediaVisualizerSettings(c: ElementConfig.MediaVisualizer, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.MediaVisualizer) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bar count moves in whole steps from 4 to 64; a slider position of 10.6 is stored as 11.
        IntSliderRow("Bar Count", c.barCount, 4..64) { edit(c.copy(barCount = it)) }
        Text("Bar Color")
        ColorPickerRow(c.color.asColor(), { edit(c.copy(color = it.asArgb())) })
    }
}

/**
 * Background drawn from cover art, with a second blur and dim pair that applies to fanart.
 */
@Composable
fun MediaBackgroundSettings(c: ElementConfig.MediaBackground, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.MediaBackground) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Cover Artwork", style = MaterialTheme.typography.titleSmall)
        // Blur radius runs from 0 to 100 in whole steps.
        IntSliderRow("Blur Radius", c.blurRadius, 0..100) { edit(c.copy(blurRadius = it)) }
        // Dim Amount is a fraction from 0 to 1 stored as given; 0.35 is labelled 35%.
        FloatSliderRow("Dim Amount", c.dimAmount) { edit(c.copy(dimAmount = it)) }
        SwitchRow("Use Fanart", c.useFanart) { edit(c.copy(useFanart = it)) }
        // The fanart values are kept while fanart is off, only hidden.
        if (c.useFanart) {
            Text("Fanart", style = MaterialTheme.typography.titleSmall)
            IntSliderRow("Fanart Blur Radius", c.blurRadiusFanart, 0..100) { edit(c.copy(blurRadiusFanart = it)) }
            FloatSliderRow("Fanart Dim Amount", c.dimAmountFanart) { edit(c.copy(dimAmountFanart = it)) }
        }
        // Corner radius shares the 0 to 100 range of the blur sliders.
        IntSliderRow("Corner Radius", c.cornerRadius, 0..100) { edit(c.copy(cornerRadius = it)) }
        // Two action lists, one per gesture, each written back to its own field.
        TapActionSections(c.doubleTapActions, c.longTapActions, vm, { edit(c.copy(doubleTapActions = it)) }, { edit(c.copy(longTapActions = it)) })
    }
}

/**
 * Button bound to one media source, with an optional player, a label and its styling.
 */
@Composable
fun MediaSourceButtonSettings(c: ElementConfig.MediaSourceButton, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.MediaSourceButton) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // collectAsState() without an initial value needs a StateFlow, so the current sources are
        // there on the first frame.
        val sources by vm.mediaSources.collectAsState()
        // Sources are offered as (id, name) pairs with no null entry, so this picker can change
        // sourceId but never clear it. An id that matches no source shows as the raw id.
        PickerRow("Source", c.sourceId, sources.map { it.id to it.name }) { edit(c.copy(sourceId = it)) }
        // The player only matters for the external-app source; null keeps the preferred player.
        val players = rememberAvailableMediaPlayers()
        // As in MediaSettings, the null entry comes first and stores null in targetPackage.
        PickerRow("Player", c.targetPackage, listOf<Pair<String?, String>>(null to "Default Player") + players) { edit(c.copy(targetPackage = it)) }
        // A blank label is stored as null, so the source name is shown instead.
        OutlinedTextField(
            value = c.customLabel ?: "",
            onValueChange = { edit(c.copy(customLabel = it.ifBlank { null })) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Custom Label (Optional)") },
            singleLine = true
        )
        // Only showLabel changes; a stored customLabel stays even while the label is hidden.
        SwitchRow("Show Label", c.showLabel) { edit(c.copy(showLabel = it)) }
        Text("Icon Color")
        ColorPickerRow(c.iconColor.asColor(), { edit(c.copy(iconColor = it.asArgb())) })
        // Icon size runs from 16 to 128.
        IntSliderRow("Icon Size", c.iconSize, 16..128) { edit(c.copy(iconSize = it)) }
        // The design is stored as one of these two strings. A stored value outside the list leaves
        // both buttons enabled.
        ChoiceRow("Design", listOf("CLASSIC", "MODERN"), c.design) { edit(c.copy(design = it)) }
        Text("Label Text Color")
        ColorPickerRow(c.textColor.asColor(), { edit(c.copy(textColor = it.asArgb())) })
        // Label font size runs from 8 to 48.
        IntSliderRow("Label Font Size", c.fontSize, 8..48) { edit(c.copy(fontSize = it)) }
        // Family and style each write only their own field.
        FontRows(c.fontFamily, c.fontStyle, { edit(c.copy(fontFamily = it)) }, { edit(c.copy(fontStyle = it)) })
        // The alignment is stored as the option string itself, for example "CENTER".
        ChoiceRow("Label Alignment", listOf("LEFT", "CENTER", "RIGHT"), c.alignment) { edit(c.copy(alignment = it)) }
    }
}

/**
 * Radio stations list, built entirely by StationListControls with the station icon label.
 */
@Composable
fun RadioStationsListSettings(c: ElementConfig.RadioStationsList, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.RadioStationsList) = vm.updateActiveContent { t, _ -> t to n }
    // The arguments are positional, so they must follow the parameter order of
    // StationListControls: the six values, the switch label, then the six callbacks in the same
    // order.
    StationListControls(
        c.orientation, c.spacing, c.showIcons, c.fontSize, c.fontFamily, c.fontStyle, "Show Station Icons",
        { edit(c.copy(orientation = it)) }, { edit(c.copy(spacing = it)) }, { edit(c.copy(showIcons = it)) },
        { edit(c.copy(fontSize = it)) }, { edit(c.copy(fontFamily = it)) }, { edit(c.copy(fontStyle = it)) },
    )
}

/**
 * Button for a single radio station, chosen from the radio stations of the view model.
 */
@Composable
fun RadioStationButtonSettings(c: ElementConfig.RadioStationButton, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.RadioStationButton) = vm.updateActiveContent { t, _ -> t to n }
    // Collected without an initial value, so radioStations must be a StateFlow; its current list
    // is used at once.
    val stations by vm.radioStations.collectAsState()
    // The colour arrives from StationButtonControls already as the stored Long, so it is copied in
    // unchanged.
    StationButtonControls(
        c.stationId, stations.map { it.id to it.name }, c.color, c.showLabel, c.iconSize,
        { edit(c.copy(stationId = it)) }, { edit(c.copy(color = it)) }, { edit(c.copy(showLabel = it)) }, { edit(c.copy(iconSize = it)) },
    )
}

/**
 * TV channel list, using the same shared controls as the radio list.
 */
@Composable
fun TvStationsListSettings(c: ElementConfig.TvStationsList, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.TvStationsList) = vm.updateActiveContent { t, _ -> t to n }
    StationListControls(
        c.orientation, c.spacing, c.showIcons, c.fontSize, c.fontFamily, c.fontStyle, "Show Channel Icons",
        { edit(c.copy(orientation = it)) }, { edit(c.copy(spacing = it)) }, { edit(c.copy(showIcons = it)) },
        { edit(c.copy(fontSize = it)) }, { edit(c.copy(fontFamily = it)) }, { edit(c.copy(fontStyle = it)) },
    )
}

/**
 * Button for a single TV channel, chosen from the TV stations of the view model.
 */
@Composable
fun TvStationButtonSettings(c: ElementConfig.TvStationButton, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.TvStationButton) = vm.updateActiveContent { t, _ -> t to n }
    val stations by vm.tvStations.collectAsState()
    StationButtonControls(
        c.stationId, stations.map { it.id to it.name }, c.color, c.showLabel, c.iconSize,
        { edit(c.copy(stationId = it)) }, { edit(c.copy(color = it)) }, { edit(c.copy(showLabel = it)) }, { edit(c.copy(iconSize = it)) },
    )
}

/**
 * Video player element: three switches, the scaling mode, the corner radius and the gesture
 * actions.
 */
@Composable
fun VideoPlayerSettings(c: ElementConfig.VideoPlayer, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.VideoPlayer) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwitchRow("Show Controls", c.showControls) { edit(c.copy(showControls = it)) }
        SwitchRow("Auto Play", c.autoPlay) { edit(c.copy(autoPlay = it)) }
        SwitchRow("Mirror Image", c.useMirror) { edit(c.copy(useMirror = it)) }
        // The scaling mode is stored as one of the three strings shown.
        ChoiceRow("Content Scale", listOf("ZOOM", "FIT", "STRETCH"), c.contentScale) { edit(c.copy(contentScale = it)) }
        IntSliderRow("Corner Radius", c.cornerRadius, 0..100) { edit(c.copy(cornerRadius = it)) }
        TapActionSections(c.doubleTapActions, c.longTapActions, vm, { edit(c.copy(doubleTapActions = it)) }, { edit(c.copy(longTapActions = it)) })
    }
}

/**
 * The videos list reuses the station list controls; its "Show Thumbnails" switch is stored in
 * showIcons.
 */
@Composable
fun VideosListSettings(c: ElementConfig.VideosList, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.VideosList) = vm.updateActiveContent { t, _ -> t to n }
    StationListControls(
        c.orientation, c.spacing, c.showIcons, c.fontSize, c.fontFamily, c.fontStyle, "Show Thumbnails",
        { edit(c.copy(orientation = it)) }, { edit(c.copy(spacing = it)) }, { edit(c.copy(showIcons = it)) },
        { edit(c.copy(fontSize = it)) }, { edit(c.copy(fontFamily = it)) }, { edit(c.copy(fontStyle = it)) },
    )
}

/**
 * Plex browser element: a library filter, layout switches, the grid size, the corner radius and
 * the gesture actions.
 */
@Composable
fun PlexBrowserSettings(c: ElementConfig.PlexBrowser, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.PlexBrowser) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank filter is stored as null, which shows every library.
        OutlinedTextField(
            value = c.libraryFilter ?: "",
            onValueChange = { edit(c.copy(libraryFilter = it.ifBlank { null })) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Library Filter (Optional)") },
            singleLine = true
        )
        SwitchRow("Hide Header", c.hideHeader) { edit(c.copy(hideHeader = it)) }
        SwitchRow("Show Labels", c.showLabels) { edit(c.copy(showLabels = it)) }
        // Grid columns run from 1 to 8; a drag to 3.4 stores 3.
        IntSliderRow("Grid Columns", c.gridColumns, 1..8) { edit(c.copy(gridColumns = it)) }
        IntSliderRow("Corner Radius", c.cornerRadius, 0..100) { edit(c.copy(cornerRadius = it)) }
        TapActionSections(c.doubleTapActions, c.longTapActions, vm, { edit(c.copy(doubleTapActions = it)) }, { edit(c.copy(longTapActions = it)) })
    }
}

/**
 * Lyrics element: text size and colours, font, alignment, the plain-text fallback and the gesture
 * actions.
 */
@Composable
fun LyricsSettings(c: ElementConfig.Lyrics, vm: ElementEditorViewModel) {
    fun edit(n: ElementConfig.Lyrics) = vm.updateActiveContent { t, _ -> t to n }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IntSliderRow("Font Size", c.fontSize, 8..64) { edit(c.copy(fontSize = it)) }
        Text("Text Color")
        // The two colours are independent, so clearing one stores null for that one only.
        ColorPickerRow(c.textColor.asColor(), { edit(c.copy(textColor = it.asArgb())) })
        Text("Active Line Color")
        ColorPickerRow(c.activeTextColor.asColor(), { edit(c.copy(activeTextColor = it.asArgb())) })
        FontRows(c.fontFamily, c.fontStyle, { edit(c.copy(fontFamily = it)) }, { edit(c.copy(fontStyle = it)) })
        ChoiceRow("Alignment", listOf("LEFT", "CENTER", "RIGHT"), c.alignment) { edit(c.copy(alignment = it)) }
        // When on, plain lyrics are shown if no synced lyrics are available, as the label states.
        SwitchRow("Show Plain Lyrics If Not Synced", c.showPlainIfNoSynced) { edit(c.copy(showPlainIfNoSynced = it)) }
        TapActionSections(c.doubleTapActions, c.longTapActions, vm, { edit(c.copy(doubleTapActions = it)) }, { edit(c.copy(longTapActions = it)) })
    }
}

// Colours are stored as the sign-extended ARGB Int in a Long; toInt() gives back the same bits.
private fun Long?.asColor(): Color? = this?.let { Color(it.toInt()) }

/**
 * Reverses asColor: toArgb gives the packed ARGB Int, which is widened to a Long with its sign, so
 * opaque black 0xFF000000 becomes -16777216L.
 */
private fun Color?.asArgb(): Long? = this?.toArgb()?.toLong()

// Shared by the radio, TV and video lists, whose configs have the same fields.
@Composable
private fun StationListControls(
    orientation: String,
    spacing: Int,
    showIcons: Boolean,
    fontSize: Int,
    fontFamily: String?,
    fontStyle: String,
    iconsLabel: String,
    onOrientation: (String) -> Unit,
    onSpacing: (Int) -> Unit,
    onShowIcons: (Boolean) -> Unit,
    onFontSize: (Int) -> Unit,
    onFontFamily: (String?) -> Unit,
    onFontStyle: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Orientation is stored as "VERTICAL" or "HORIZONTAL".
        ChoiceRow("Orientation", listOf("VERTICAL", "HORIZONTAL"), orientation, onOrientation)
        // Spacing runs from 0 to 48 in whole steps.
        IntSliderRow("Spacing", spacing, 0..48, onSpacing)
        SwitchRow(iconsLabel, showIcons, onShowIcons)
        // Font size runs from 8 to 48.
        IntSliderRow("Font Size", fontSize, 8..48, onFontSize)
        FontRows(fontFamily, fontStyle, onFontFamily, onFontStyle)
    }
}

// Shared by the radio and TV station buttons; [stations] are (id, name) pairs.
@Composable
private fun StationButtonControls(
    stationId: Long?,
    stations: List<Pair<Long, String>>,
    color: Long?,
    showLabel: Boolean,
    iconSize: Int,
    onStation: (Long?) -> Unit,
    onColor: (Long?) -> Unit,
    onShowLabel: (Boolean) -> Unit,
    onIconSize: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null entry labelled "None" comes first, so a station can be cleared. An id that
        // matches no station shows as the raw number, for example "42".
        PickerRow("Station", stationId, listOf<Pair<Long?, String>>(null to "None") + stations, onStation)
        Text("Color")
        // The picker works on Color?, and the callback converts back to the stored Long before
        // calling onColor.
        ColorPickerRow(color.asColor(), { onColor(it.asArgb()) })
        SwitchRow("Show Label", showLabel, onShowLabel)
        IntSliderRow("Icon Size", iconSize, 16..128, onIconSize)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, which pushes the switch to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Whole-number slider; the position is rounded, so the label and the stored value agree.
@Composable
private fun IntSliderRow(label: String, value: Int, range: IntRange, onValueChange: (Int) -> Unit) {
    // The label shows the stored value, not the slider position, so it changes only once the new
    // value comes back through the config.
    Text("$label: $value")
    // The range ends are turned into floats. roundToInt maps 47.5 to 48 and 47.4 to 47, so every
    // stored value stays an integer inside the range.
    Slider(
        value = value.toFloat(),
        onValueChange = { onValueChange(it.roundToInt()) },
        valueRange = range.first.toFloat()..range.last.toFloat()
    )
}

// Fraction from 0 to 1, labelled as a percentage.
@Composable
private fun FloatSliderRow(label: String, value: Float, onValueChange: (Float) -> Unit) {
    // 0.333 is labelled 33%, while the stored value keeps its full precision.
    Text("$label: ${(value * 100).roundToInt()}%")
    // Every drag step passes its fraction straight to the callback.
    Slider(value = value, onValueChange = onValueChange, valueRange = 0f..1f)
}

// One button per option; the current one is disabled, which marks it as selected.
@Composable
private fun ChoiceRow(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Text(label)
    // Scrolls horizontally so that long option lists stay reachable on narrow screens.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        options.forEach { option ->
            Button(onClick = { onSelect(option) }, modifier = Modifier.padding(end = 4.dp), enabled = selected != option) {
                // The smaller text lets more options fit in one row.
                Text(option, fontSize = 11.sp)
            }
        }
    }
}

// "DEFAULT" is stored as a null family and the others in lower case, as in the other settings.
@Composable
private fun FontRows(fontFamily: String?, fontStyle: String, onFontFamily: (String?) -> Unit, onFontStyle: (String) -> Unit) {
    Text("Font Family")
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { family ->
            val value = if (family == "DEFAULT") null else family.lowercase()
            // Compares the mapped value, so a null fontFamily disables "DEFAULT", and any stored
            // string outside the four leaves every button enabled.
            Button(onClick = { onFontFamily(value) }, modifier = Modifier.padding(end = 4.dp), enabled = fontFamily != value) {
                Text(family, fontSize = 11.sp)
            }
        }
    }
    // Font style reuses ChoiceRow, so the option string is stored as shown.
    ChoiceRow("Font Style", listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC"), fontStyle, onFontStyle)
}

// Dropdown over (value, label) pairs; a value missing from the list is shown raw.
@Composable
private fun <T> PickerRow(label: String, current: T, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    // The open flag is remembered per call site, so each picker opens only its own menu.
    var expanded by remember { mutableStateOf(false) }
    Text(label)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // The button shows the label of the matching pair if there is one. Otherwise it shows
            // the value's toString, and "Select" when the value is null and has no pair.
            Text(options.firstOrNull { it.first == current }?.second ?: current?.toString() ?: "Select")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item calls onPick with its value and then closes the menu.
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onPick(value); expanded = false })
            }
        }
    }
}

@Composable
private fun ActionsSection(title: String, actions: List<Action>, vm: ElementEditorViewModel, onUpdate: (List<Action>) -> Unit) {
    // The divider and title set each action list apart from the controls above it.
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium)
    // Each section collects mediaSources itself; no initial value is given, so the flow must be a
    // StateFlow.
    val mediaSources by vm.mediaSources.collectAsState()
    // onUpdate receives the whole edited list, which the caller stores in a single field.
    ActionListEditor(actions = actions, mediaSources = mediaSources, onUpdate = onUpdate)
}

@Composable
private fun TapActionSections(
    doubleTapActions: List<Action>,
    longTapActions: List<Action>,
    vm: ElementEditorViewModel,
    onDoubleTap: (List<Action>) -> Unit,
    onLongTap: (List<Action>) -> Unit,
) {
    // The double-tap list is drawn first and the long-tap list second, each under its own divider
    // and title.
    ActionsSection("Double Tap Actions", doubleTapActions, vm, onDoubleTap)
    ActionsSection("Long Tap Actions", longTapActions, vm, onLongTap)
}
