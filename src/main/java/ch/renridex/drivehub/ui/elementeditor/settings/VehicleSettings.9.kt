/*
 * Small handlers that change one field of a VehicleHealth and pass it to the view model's
 * updateActiveContent, plus two 11 sp text labels for health rows. Each handler keeps the type the
 * lambda receives and pairs it with a copy of the health it was given, ignoring the lambda's
 * second argument.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

private fun onHealthFlagChanged(viewModel: ElementEditorViewModel, health: ElementConfig.VehicleHealth, newValue: Boolean) {
    // Only enableRhd changes; every other health field comes from the passed-in snapshot.
    viewModel.updateActiveContent { type, _ ->
        val vc = health.copy(enableRhd = newValue)
        type to vc
    }
}

private fun onHealthIntChanged(viewModel: ElementEditorViewModel, health: ElementConfig.VehicleHealth, newValue: Int) {
    viewModel.updateActiveContent { type, _ ->
        val vc = health.copy(turnIntensity = newValue)
        type to vc
    }
}

private fun onHealthStringChanged(viewModel: ElementEditorViewModel, health: ElementConfig.VehicleHealth, newValue: String) {
    viewModel.updateActiveContent { type, _ ->
        // "DEFAULT" clears the setting
        val newCurrentRpm = if (newValue == "DEFAULT") null else newValue.lowercase()
        val vc = health.copy(currentRpm = newCurrentRpm)
        type to vc
    }
}

@Composable
private fun RowScope.HealthTypeLabel(t: String) {
    Text(text = t, fontSize = 11.sp)
}

@Composable
private fun RowScope.HealthValueLabel(v: String) {
    Text(text = v, fontSize = 11.sp)
}

private fun onHealthValueChanged(viewModel: ElementEditorViewModel, health: ElementConfig.VehicleHealth, newValue: String) {
    viewModel.updateActiveContent { type, _ ->
        val vc = health.copy(displayValue = newValue)
        type to vc
    }
}
