/*
 * Renders the vehicle status colour settings as two labelled colour pickers. Each non-null pick is
 * stored as a Long through the view model's updateActiveContent, keeping the content type and
 * copying the config from c.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Vehicle status settings section: edits the car colour and the open/warning colour
// of a vehicle status element.
@Composable
fun VehicleStatusSettings(c: ElementConfig.VehicleStatus, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Car Color")
        // toInt keeps the low 32 bits, the packed ARGB value Color expects, and toArgb().toLong()
        // on pick reverses this, so opaque colours may be stored as negative Longs.
        ColorPickerRow(
            Color(c.carColor.toInt()),
            { color ->
                if (color != null) vm.updateActiveContent { type, _ -> type to c.copy(carColor = color.toArgb().toLong()) }
            }
        )
        Text("Open/Warning Color")
        // A null pick leaves openColor unchanged.
        ColorPickerRow(
            Color(c.openColor.toInt()),
            { color ->
                if (color != null) vm.updateActiveContent { type, _ -> type to c.copy(openColor = color.toArgb().toLong()) }
            }
        )
    }
}
