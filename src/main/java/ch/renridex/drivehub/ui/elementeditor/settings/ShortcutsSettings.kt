/*
 * Shows editing controls for a shortcuts element, where each slider move copies the given config
 * with one changed field and passes it to the view model as the active content.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun ShortcutsSettings(
    c: ElementConfig.Shortcuts,
    vm: ElementEditorViewModel
) {
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Icon Size: ${c.iconSize}")
        // The slider works in floats, so toInt() truncates: 57.8 is stored as 57. The lambda keeps
        // the type it receives and ignores its second argument.
        Slider(
            value = c.iconSize.toFloat(),
            onValueChange = {
                vm.updateActiveContent { type, _ -> type to c.copy(iconSize = it.toInt()) }
            },
            valueRange = 24f..128f
        )

        Text("Max Visible: ${c.maxVisible}")
        // Same conversion, limited to 1 to 20 visible shortcuts.
        Slider(
            value = c.maxVisible.toFloat(),
            onValueChange = {
                vm.updateActiveContent { type, _ -> type to c.copy(maxVisible = it.toInt()) }
            },
            valueRange = 1f..20f
        )
    }
}
