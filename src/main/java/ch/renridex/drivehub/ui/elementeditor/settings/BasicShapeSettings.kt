package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Lays out the colour, gradient, corner radius and border controls of a rectangle and
// forwards each change to the view model.
@Composable
fun RectangleSettings(c: ElementConfig.Rectangle, vm: ElementEditorViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Color")
        // Unlike the end and border colours, a null pick is ignored here, so the fill colour can
        // never be cleared. toArgb().toLong() sign-extends and toInt() takes back the low 32 bits,
        // so the ARGB value round-trips.
        ColorPickerRow(Color(c.color.toInt())) { color -> color?.let { vm.updateActiveContent { type, _ -> type to c.copy(color = it.toArgb().toLong()) } } }
        
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Use Gradient")
            Switch(checked = c.useGradient, onCheckedChange = { vm.updateActiveContent { type, _ -> type to c.copy(useGradient = it) } })
        }
        
        // Turning the gradient off only hides these controls. gradientEndColor and
        // gradientVertical keep their values for when it is switched back on.
        if (c.useGradient) {
            Text("End Color")
            // A null pick clears the end colour.
            ColorPickerRow(c.gradientEndColor?.let { Color(it.toInt()) }) { color -> vm.updateActiveContent { type, _ -> type to c.copy(gradientEndColor = color?.toArgb()?.toLong()) } }
            
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Vertical Gradient")
                Switch(checked = c.gradientVertical, onCheckedChange = { vm.updateActiveContent { type, _ -> type to c.copy(gradientVertical = it) } })
            }
        }
        
        Text("Corner Radius: ${c.cornerRadius}")
        Slider(value = c.cornerRadius, onValueChange = { vm.updateActiveContent { type, _ -> type to c.copy(cornerRadius = it) } }, valueRange = 0f..100f)
        
        Text("Border Size: ${c.borderSize}")
        Slider(value = c.borderSize, onValueChange = { vm.updateActiveContent { type, _ -> type to c.copy(borderSize = it) } }, valueRange = 0f..20f)
        
        // At size 0 the border colour is hidden but stays stored.
        if (c.borderSize > 0) {
            Text("Border Color")
            ColorPickerRow(c.borderColor?.let { Color(it.toInt()) }) { color -> vm.updateActiveContent { type, _ -> type to c.copy(borderColor = color?.toArgb()?.toLong()) } }
        }
    }
}
