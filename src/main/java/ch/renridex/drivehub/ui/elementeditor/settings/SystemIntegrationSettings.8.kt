package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun RowScope.CameraLabel(list: List<Pair<String, String>>, camera: ElementConfig.Camera) {
    val pair = list.firstOrNull { it.first == camera.cameraId }
    // A cameraId listed in list shows its label, an unlisted id shows as "Custom: <id>", and a
    // null id shows "Default Camera".
    val label = pair?.second ?: camera.cameraId?.let { "Custom: $it" } ?: "Default Camera"
    Text(label)
}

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
    model.updateActiveContent { type, _ -> type to camera.copy(cameraId = id.ifBlank { null }) }
}

fun updateMirrored(model: ElementEditorViewModel, camera: ElementConfig.Camera, value: Boolean) {
    model.updateActiveContent { type, _ -> type to camera.copy(mirrored = value) }
}

fun updateRotation(model: ElementEditorViewModel, camera: ElementConfig.Camera, degrees: Int) {
    model.updateActiveContent { type, _ -> type to camera.copy(rotation = degrees) }
}

@Composable
fun RowScope.RotationLabel(degrees: Int) {
    Text("$degrees\u00B0")
}
