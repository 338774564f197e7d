/*
 * Toggling either switch copies the given ClimateControl config with one flag changed and passes
 * it to the view model through updateActiveContent.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Climate control settings section, with two switches
// for showing the temperature and the fan speed.

@Composable
fun ClimateControlSettings(c: ElementConfig.ClimateControl, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Temperature")
            // The first lambda argument is returned unchanged, so only the config half of the pair
            // is replaced.
            Switch(checked = c.showTemperature, onCheckedChange = { vm.updateActiveContent { t, _ -> t to c.copy(showTemperature = it) } })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Fan Speed")
            // The copy starts from c as passed at this composition, so all other fields keep their
            // values from c.
            Switch(checked = c.showFanSpeed, onCheckedChange = { vm.updateActiveContent { t, _ -> t to c.copy(showFanSpeed = it) } })
        }
    }
}
