/*
 * Turns each edit on the photo frame form into a copy of c with one field replaced, and hands that
 * copy with the unchanged type to vm.updateActiveContent; the config the lambda receives is
 * ignored. The media source list is read once from the view model's state and shared by both
 * action editors. Each editor returns a whole new list, which replaces the stored one.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Settings for a photo frame: image URL, content scale, corner radius,
// placeholder icon size and the tap action lists.
@Composable
fun PhotoFrameSettings(c: ElementConfig.PhotoFrame, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null imageUrl shows as an empty field, but typing stores the text exactly as entered,
        // so clearing the field stores an empty string rather than null.
        OutlinedTextField(
            value = c.imageUrl ?: "",
            onValueChange = { vm.updateActiveContent { t, _ -> t to c.copy(imageUrl = it) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Image URL") }
        )

        Text("Content Scale")
        val scales = listOf("FIT", "CROP", "FILL_BOUNDS", "STRETCH")
        // Horizontal scrolling keeps all four scale buttons reachable when they do not fit the
        // width.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            scales.forEach { s ->
                Button(onClick = { vm.updateActiveContent { t, _ -> t to c.copy(contentScale = s) } }, modifier = Modifier.padding(end=4.dp), enabled = c.contentScale != s) {
                    Text(s)
                }
            }
        }

        Text("Corner Radius: ${c.cornerRadius}")
        // The radius runs from 0 to 100 and is truncated to an Int, so 12.8 stores 12.
        Slider(value = c.cornerRadius.toFloat(), onValueChange = { vm.updateActiveContent { t, _ -> t to c.copy(cornerRadius = it.toInt()) } }, valueRange = 0f..100f)
        
        Text("Placeholder Icon Size: ${c.placeholderIconSize}")
        // The icon size runs from 24 to 128 and is truncated in the same way.
        Slider(value = c.placeholderIconSize.toFloat(), onValueChange = { vm.updateActiveContent { t, _ -> t to c.copy(placeholderIconSize = it.toInt()) } }, valueRange = 24f..128f)

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Double Tap Actions", style = MaterialTheme.typography.titleMedium)
        // collectAsState() without an initial value needs a StateFlow; it recomposes this form
        // whenever mediaSources holds a new list.
        val mediaSources by vm.mediaSources.collectAsState()
        ActionListEditor(
            actions = c.doubleTapActions,
            mediaSources = mediaSources,
            onUpdate = { newList ->
                vm.updateActiveContent { t, _ -> t to c.copy(doubleTapActions = newList) }
            }
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Long Tap Actions", style = MaterialTheme.typography.titleMedium)
        ActionListEditor(
            actions = c.longTapActions,
            mediaSources = mediaSources,
            onUpdate = { newList ->
                vm.updateActiveContent { t, _ -> t to c.copy(longTapActions = newList) }
            }
        )
    }
}
