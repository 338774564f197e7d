/*
 * Renders the settings controls for a driving mode selector element. Every control shows one field
 * of the given selector and, on change, calls updateActiveContent with a copy of the selector that
 * differs only in that field, passing the element type through unchanged.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun DrivingModeSelectorSettings(
    model: ElementEditorViewModel,
    selector: ElementConfig.DrivingModeSelector
) {
    Selection(enabled = selector.enabled, setEnabled = {
        model.updateActiveContent {type, _ -> type to selector.copy(enabled = it) }
    })

    // The first Label edits the caption and the second edits value; both show the current text on
    // their button.
    Label(selector.label, setValue = { value ->
        model.updateActiveContent {type, _ -> type to selector.copy(label = value) }
    }, buttonContent = { v -> Text(v) })

    Label(selector.value, setValue = { value ->
        model.updateActiveContent {type, _ -> type to selector.copy(value = value) }
    }, buttonContent = { v -> Text(v) })

    // Scale is an Int but the slider works in Float, so toInt truncates each new value toward
    // zero, e.g. 2.7 is stored as 2.
    Slider(selector.scale.toFloat(), setValue = { value ->
        model.updateActiveContent {type, _ -> type to selector.copy(scale = value.toInt()) }
    })

    // "DEFAULT" clears the mode; any other choice is stored in lower case.
    ChooseMode(selector.mode, setMode = { mode ->
        model.updateActiveContent {type, _ -> type to selector.copy(mode = if (mode == "DEFAULT") null else mode.lowercase()) }
    }, buttonContent = { v -> Text(v, fontSize = 11.sp) })

    // The suffix button uses the same smaller 11 sp text as the mode button.
    Label(selector.suffix, setValue = { value ->
        model.updateActiveContent {type, _ -> type to selector.copy(suffix = value) }
    }, buttonContent = { v -> Text(v, fontSize = 11.sp) })
}
