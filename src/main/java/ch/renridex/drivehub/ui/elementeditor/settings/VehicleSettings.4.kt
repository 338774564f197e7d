/*
 * Shows labels and dropdown entries for an OBD vehicle element and turns each edit into a config
 * update. Every change goes through model.updateActiveContent, which receives a pair of the
 * unchanged type and a copy of the passed obd with the edited fields replaced. Picking a dropdown
 * entry fills several fields from an OBDParameter at once and then sets the shared MutableState
 * flag to false. The flag helpers only read or write that MutableState.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// OBD settings helpers that show labels and push edits of a vehicle OBD element into its config.

@Composable
fun RowScope.ButtonText(s: String) {
    Text(s)
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun setFlagTrue(state: MutableState<Boolean>) {
    writeFlag(state, true)
}

@Composable
fun RowScope.ParameterLabel(parameter: OBDParameter?, obd: ElementConfig.VehicleObd) {
    // With no matching parameter, the label falls back to the config's own pid, so a pid of "42"
    // is shown as "Manual / Custom (42)".
    val s = if (parameter == null) {
        "Manual / Custom (" + obd.pid + ")"
    } else {
        parameter.displayName + " (" + parameter.pid + ")"
    }
    Text(s)
}

fun setFlagFalse(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

@Composable
fun ColumnScope.ParameterDropdownItems(
    model: ElementEditorViewModel,
    obd: ElementConfig.VehicleObd,
    state: MutableState<Boolean>
) {
    // Builds one menu item for each OBDParameter entry, in the order of entries.
    for (parameter in OBDParameter.entries) {
        // The click lambda is remembered per model, obd and parameter, so it is rebuilt whenever
        // obd changes and always copies the newest obd.
        val onClick: () -> Unit = remember(model, obd, parameter) {
            {
                // Selecting a parameter replaces pid, minValue, maxValue and label together,
                // leaving the element type unchanged.
                model.updateActiveContent { type, config ->
                    type to obd.copy(
                        pid = parameter.pid,
                        minValue = parameter.minValue,
                        maxValue = parameter.maxValue,
                        label = parameter.displayName
                    )
                }
                // The flag is cleared only after the update has been requested.
                writeFlag(state, false)
            }
        }
        DropdownMenuItem(
            text = { Text(parameter.displayName) },
            onClick = onClick
        )
    }
}

fun onPidChanged(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, v: String) {
    // Only pid is replaced; every other field keeps its value from the obd that was passed in.
    model.updateActiveContent { type, config ->
        type to obd.copy(pid = v)
    }
}

fun onDisplayNameChanged(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, v: String) {
    model.updateActiveContent { type, config ->
        type to obd.copy(label = v.ifBlank { null })
    }
}

fun onSecondNameChanged(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, s: String) {
    model.updateActiveContent { type, config ->
        type to obd.copy(secondValue = s)
    }
}

fun onFlag6Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag6 = z)
    }
}

fun onFlag7Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag7 = z)
    }
}

fun onFlag12Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag12 = z)
    }
}

fun onFlag13Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag13 = z)
    }
}

fun onFlag14Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag14 = z)
    }
}

fun onFlag18Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, z: Boolean) {
    model.updateActiveContent { type, config ->
        type to obd.copy(flag18 = z)
    }
}

fun onValue15Changed(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, i: Int) {
    model.updateActiveContent { type, config ->
        type to obd.copy(value15 = i)
    }
}

fun onSecondIntChanged(model: ElementEditorViewModel, obd: ElementConfig.VehicleObd, i: Int) {
    // The pair returned by secondIntUpdate is passed on to updateActiveContent unchanged.
    model.updateActiveContent { type, config ->
        secondIntUpdate(obd, i, type, config)
    }
}
