/*
 * Renders an editor for an element's position and size as four number fields in two rows, X and Y,
 * then Width and Height. It keeps no state of its own: the caller passes the values in and gets
 * the whole new frame back through onUpdate.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FrameEditor(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    onUpdate: (Float, Float, Float, Float) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Position & Size", style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each field shows its value cut to a whole number, so 12.7 shows as "12". Text that
            // does not parse as a float, such as "" or "-", sends no update, so the field keeps
            // showing the last value passed in.
            OutlinedTextField(
                value = x.toInt().toString(),
                onValueChange = { it.toFloatOrNull()?.let { v -> onUpdate(v, y, width, height) } },
                modifier = Modifier.weight(1f),
                label = { Text("X") }
            )
            OutlinedTextField(
                value = y.toInt().toString(),
                onValueChange = { it.toFloatOrNull()?.let { v -> onUpdate(x, v, width, height) } },
                modifier = Modifier.weight(1f),
                label = { Text("Y") }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Width and height follow the same parsing and show the same whole number.
            OutlinedTextField(
                value = width.toInt().toString(),
                onValueChange = { it.toFloatOrNull()?.let { v -> onUpdate(x, y, v, height) } },
                modifier = Modifier.weight(1f),
                label = { Text("Width") }
            )
            OutlinedTextField(
                value = height.toInt().toString(),
                onValueChange = { it.toFloatOrNull()?.let { v -> onUpdate(x, y, width, v) } },
                modifier = Modifier.weight(1f),
                label = { Text("Height") }
            )
        }
    }
}
