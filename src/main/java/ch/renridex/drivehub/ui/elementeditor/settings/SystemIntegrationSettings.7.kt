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

// Camera settings: a camera picker with its dropdown menu, the camera id field,
// the mirror switch and the rotation buttons.
@Composable
fun CameraSettings(
    c: ElementConfig.Camera,
    vm: ElementEditorViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val cameras = rememberAvailableCameras()
        var camerasExpanded by remember { mutableStateOf(false) }
        Text("Select Camera")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { camerasExpanded = true },
                modifier = Modifier.fillMaxWidth(),
                content = { Text(cameras.firstOrNull { it == c.cameraId } ?: "Default camera") }
            )
            DropdownMenu(
                expanded = camerasExpanded,
                onDismissRequest = { camerasExpanded = false },
                modifier = Modifier.fillMaxWidth(0.8f)
            ) {
                // With no available cameras the menu opens empty, and the text field is the only
                // way to set an id.
                cameras.forEach { camera ->
                    DropdownMenuItem(
                        text = { Text(camera) },
                        onClick = {
                            vm.onCameraIdChanged(c, camera)
                            camerasExpanded = false
                        }
                    )
                }
            }
        }
        // Any typed text is stored as the camera id, even one absent from the camera list; a null
        // id shows as an empty field.
        OutlinedTextField(
            value = c.cameraId ?: "",
            onValueChange = { vm.onCameraIdChanged(c, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Camera Id") },
            placeholder = { Text("Just for debugging (DroidCam Id e.g. 2)") }
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Mirror image horizontally")
            Switch(
                checked = c.showMirror,
                onCheckedChange = { vm.onMirrorChanged(c, it) }
            )
        }
        Text("Rotation")
        // Scrolls horizontally so the four buttons stay reachable on narrow widths.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
            listOf(0, 90, 180, 270).forEach { rot ->
                Button(
                    onClick = { vm.onRotationClick(c, rot) },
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
