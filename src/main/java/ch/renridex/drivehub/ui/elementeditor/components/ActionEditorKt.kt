package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaSource

@Composable
private fun ColumnScope.SourceDropdownItems(
    sources: List<MediaSource>,
    sourceId: MutableState<String>,
    menuExpanded: MutableState<Boolean>
) {
    // Each source is listed and stored by its id, and choosing one also closes the menu.
    sources.forEach { source ->
        DropdownMenuItem(
            text = { Text(source.id) },
            onClick = {
                setSourceId(sourceId, source.id)
                writeSourceMenuExpanded(menuExpanded, false)
            }
        )
    }
}

private fun MutableState<String>.onSourceOptionChange(it: String) {
    onSourceIdChange(this, it)
}

// A blank option is passed on as no option.
private fun MutableState<String>.switchMediaSource(
    onAction: (Action) -> Unit,
    option: MutableState<String>
) {
    onAction(Action.SwitchMediaSource(readSourceId(this), readSourceOption(state = option).ifBlank { null }))
}

private fun MutableState<String>.readElementId(): String = value

private fun MutableState<String>.onElementIdChange(it: String) {
    setElementId(this, it)
}

private fun MutableState<String>.readElementX(): String = value

private fun MutableState<String>.onElementXChange(it: String) {
    setElementX(this, it)
}

private fun MutableState<String>.readElementY(): String = value

private fun MutableState<String>.onElementYChange(it: String) {
    setElementY(this, it)
}

private fun MutableState<String>.readElementWidth(): String = value

private fun MutableState<String>.onElementWidthChange(it: String) {
    setElementWidth(this, it)
}

private fun MutableState<String>.readElementHeight(): String = value

private fun MutableState<String>.onElementHeightChange(it: String) {
    setElementHeight(this, it)
}

// Values that do not parse as numbers are passed on as null.
private fun MutableState<String>.updateElement(
    onAction: (Action) -> Unit,
    x: MutableState<String>,
    y: MutableState<String>,
    width: MutableState<String>,
    height: MutableState<String>
) {
    // The element id is passed as typed, while each of the four size and position fields becomes
    // null on its own if it fails to parse.
    onAction(
        Action.UpdateElement(
            readElementId(),
            x.readElementX().toFloatOrNull(),
            y.readElementY().toFloatOrNull(),
            width.readElementWidth().toFloatOrNull(),
            height.readElementHeight().toFloatOrNull()
        )
    )
}

private fun MutableState<String>.readRadioId(): String = value

private fun MutableState<String>.onRadioIdChange(it: String) {
    setRadioId(this, it)
}

private fun MutableState<String>.playRadio(onAction: (Action) -> Unit) {
    // An id that is empty or not a whole number, such as "abc", is sent as 0 rather than dropped,
    // so PlayRadio always gets a value.
    onAction(Action.PlayRadio(readRadioId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readTvId(): String = value

private fun MutableState<String>.onTvIdChange(it: String) {
    setTvId(this, it)
}

private fun MutableState<String>.playTv(onAction: (Action) -> Unit) {
    // As with radio, an id that does not parse as a Long becomes 0.
    onAction(Action.PlayTv(readTvId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readVideoId(): String = value

private fun MutableState<String>.onVideoIdChange(it: String) {
    setVideoId(this, it)
}

private fun MutableState<String>.playVideo(onAction: (Action) -> Unit) {
    // As with radio, an id that does not parse as a Long becomes 0.
    onAction(Action.PlayVideo(readVideoId().toLongOrNull() ?: 0L))
}

private fun MutableState<String>.readPlayerId(): String = value

private fun MutableState<Boolean>.readPickerOpen(): Boolean = value

private fun MutableState<Boolean>.writePickerOpen(it: Boolean) {
    value = it
}

private fun MutableState<Boolean>.showPicker() {
    writePickerOpen(true)
}

private fun MutableState<Boolean>.hidePicker() {
    writePickerOpen(false)
}

@Composable
private fun RowScope.playerLabel(players: List<Pair<String, String>>, pickedPlayerId: MutableState<String>) {
    // Falls back to "Default Player" whenever no pair's first value equals the picked id, so it
    // matches the default menu entry's text.
    Text(players.find { it.first == pickedPlayerId.readPlayerId() }?.second ?: "Default Player")
}

@Composable
private fun ColumnScope.PlayerDropdownItems(
    players: List<Pair<String, String>>,
    pickedPlayerId: MutableState<String>,
    pickerOpen: MutableState<Boolean>
) {
    // The default entry comes before the listed players and clears the pick by passing null
    // instead of an id.
    DropdownMenuItem(
        text = { Text("Default Player") },
        onClick = {
            setPlayerId(pickedPlayerId, null)
            pickerOpen.hidePicker()
        }
    )
    // The pair's first value is the id that playerLabel matches against, so it must stay the same
    // value stored by choosePlayer.
    players.forEach { (packageName, label) ->
        DropdownMenuItem(
            text = { playerItemLabel(label) },
            onClick = {
                choosePlayer(packageName, pickedPlayerId, pickerOpen)
            }
        )
    }
}
