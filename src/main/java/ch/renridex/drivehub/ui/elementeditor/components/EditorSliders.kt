/*
 * Shows a labelled slider for choosing a font size from 0 to 200, where 0 is labelled Auto.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun FontSizeSlider(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit
) {
    Column {
        Text("$label: ${if (value == 0) "Auto" else value}")
        Slider(
           value = value.toFloat(),
           onValueChange = { onValueChange(it.toInt()) },
           valueRange = 0f..200f
        )
    }
}
