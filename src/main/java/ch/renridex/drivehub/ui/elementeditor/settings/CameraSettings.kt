/*
 * Edits a camera element: each control builds a copy of the passed config with one field changed
 * and hands it to updateActiveContent, keeping the element type the view model passes in. The
 * dropdown's open flag is one MutableState shared between the button that opens it and
 * CameraMenuItems, which closes it after a pick. Available cameras come as (id, label) pairs, used
 * both for the menu entries and for the button caption.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.utils.rememberAvailableCameras
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

// Camera settings: a camera picker with its dropdown menu, the camera id field,
// the mirror switch and the rotation buttons.
@Composable
fun CameraSettings(
    c: ElementConfig.Camera,
    vm: ElementEditorViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val cameras = rememberAvailableCameras()
        // Kept as a MutableState object, not only a delegate, so CameraMenuItems can reset it.
        val camerasExpandedState = remember { mutableStateOf(false) }
        var camerasExpanded by camerasExpandedState
        Text("Select Camera")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { camerasExpanded = true },
                modifier = Modifier.fillMaxWidth(),
                content = { CameraLabel(cameras, c) }
            )
            DropdownMenu(
                expanded = camerasExpanded,
                onDismissRequest = { camerasExpanded = false },
                modifier = Modifier.fillMaxWidth(0.8f)
            ) {
                // With no available cameras the menu offers only "Default Camera", and the text
                // field is the only way to set an id.
                CameraMenuItems(vm, c, cameras, camerasExpandedState)
            }
        }
        // Any typed text is stored as the camera id, even one absent from the camera list; a
        // cleared field goes back to the default camera (null), which shows as empty.
        OutlinedTextField(
            value = c.cameraId ?: "",
            onValueChange = { updateCameraId(vm, c, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Camera Id") },
            placeholder = { Text("Just for debugging (DroidCam Id e.g. 2)") }
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Mirror image horizontally")
            // Writes the switch's new value directly; the shown state follows c.showMirror once
            // the updated config comes back.
            Switch(
                checked = c.showMirror,
                onCheckedChange = { updateMirrored(vm, c, it) }
            )
        }
        Text("Rotation")
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
            // Only these four rotations are offered, and the button of the stored one is disabled.
            listOf(0, 90, 180, 270).forEach { rot ->
                Button(
                    onClick = { updateRotation(vm, c, rot) },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = (c.rotation != rot),
                    content = {
                        Text("$rot°")
                    }
                )
            }
        }
    }
}

/**
 * Picks the caption: the label of the listed camera whose id matches, else "Custom: " plus the
 * stored id, else "Default Camera". With id "2" absent from the list, the caption is "Custom: 2".
 */
@Composable
fun RowScope.CameraLabel(list: List<Pair<String, String>>, camera: ElementConfig.Camera) {
    val pair = list.firstOrNull { it.first == camera.cameraId }
    val label = pair?.second ?: camera.cameraId?.let { "Custom: $it" } ?: "Default Camera"
    Text(label)
}

/**
 * Adds the Default Camera entry, which stores a null id, and one entry per listed camera storing
 * its id; each click also sets [state] to false to close the menu. Click lambdas are remembered
 * per model, config and id, so a new config gives new lambdas.
 */
@Composable
fun ColumnScope.CameraMenuItems(
    model: ElementEditorViewModel,
    camera: ElementConfig.Camera,
    list: List<Pair<String, String>>,
    state: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Default Camera") },
        onClick = remember(model, camera) { { model.updateActiveContent { type, _ -> type to camera.copy(cameraId = null) }; state.value = false } }
    )
    list.forEach { (id, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = remember(model, camera, id) { { model.updateActiveContent { type, _ -> type to camera.copy(cameraId = id) }; state.value = false } }
        )
    }
}

// A blank id falls back to the default camera.
fun updateCameraId(model: ElementEditorViewModel, camera: ElementConfig.Camera, id: String) {
    // ifBlank also maps text made only of spaces to null, so "  " selects the default camera,
    // while " 2 " is stored with its spaces.
    model.updateActiveContent { type, _ -> type to camera.copy(cameraId = id.ifBlank { null }) }
}

fun updateMirrored(model: ElementEditorViewModel, camera: ElementConfig.Camera, value: Boolean) {
    model.updateActiveContent { type, _ -> type to camera.copy(showMirror = value) }
}

/**
 * Degrees are stored as given; the panel only passes 0, 90, 180 or 270.
 */
fun updateRotation(model: ElementEditorViewModel, camera: ElementConfig.Camera, degrees: Int) {
    model.updateActiveContent { type, _ -> type to camera.copy(rotation = degrees) }
}

/**
 * Draws the degree value followed by a degree sign, the same text the rotation buttons build
 * inline.
 */
@Composable
fun RowScope.RotationLabel(degrees: Int) {
    Text("$degrees\u00B0")
}
