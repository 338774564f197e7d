/*
 * Renders the settings controls for a weather element: two switches, a forecast-days slider and
 * rows of buttons for location, icon set and label. Every control writes through
 * vm.updateActiveContent, keeping the element type and replacing the config with a copy of c that
 * changes one field. Each copy starts from the c this composition received and ignores the second
 * value the lambda is handed.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import java.util.Locale

@Composable
fun WeatherSettings(
    c: ElementConfig.Weather,
    vm: ElementEditorViewModel,
) {
    SettingSwitchRow(
        label = "Current",
        checked = c.showCurrent,
        onCheckedChange = {
            vm.updateActiveContent { type, _ -> type to c.copy(showCurrent = it) }
        }
    )
    SettingSwitchRow(
        label = "Forecast",
        checked = c.showForecast,
        onCheckedChange = {
            vm.updateActiveContent { type, _ -> type to c.copy(showForecast = it) }
        }
    )
    SettingTextRow(label = "Location") {
        LazyRow {
            // Each entry of weatherLocationOptions becomes one button whose click stores that
            // exact string as the location.
            items(weatherLocationOptions) { s ->
                Button(onClick = {
                    vm.updateActiveContent { type, _ -> type to c.copy(location = s) }
                }) {
                    Text(s)
                }
            }
        }
    }
    // A range of 1 to 7 with 5 intermediate steps gives seven stops, one per whole day, so toInt
    // turns a stop such as 3.0 into 3 days.
    SettingSliderRow(
        label = "Forecast days",
        value = c.days.toFloat(),
        onValueChange = {
            vm.updateActiveContent { type, _ -> type to c.copy(days = it.toInt()) }
        },
        valueRange = 1f..7f,
        steps = 5,
        displayValue = "${c.days}",
    )
    // Icon set picker
    val iconSetOptions = listOf("DEFAULT", "MONOCHROME", "EMOJI")
    SettingTextRow(label = "Unit") {
        LazyRow {
            items(iconSetOptions) { option ->
                Button(onClick = {
                    vm.updateActiveContent { type, _ ->
                        // DEFAULT clears the icon set, other options are stored in lower case
                        type to c.copy(iconSet = if (option == "DEFAULT") null else option.lowercase(Locale.ROOT))
                    }
                }) {
                    Text(option, fontSize = 11.sp)
                }
            }
        }
    }
    SettingTextRow(label = "Label") {
        LazyRow {
            // As with location, a click stores the chosen option string unchanged as the label.
            items(weatherLabelOptions) { label ->
                Button(onClick = {
                    vm.updateActiveContent { type, _ -> type to c.copy(label = label) }
                }) {
                    Text(label, fontSize = 11.sp)
                }
            }
        }
    }
}
