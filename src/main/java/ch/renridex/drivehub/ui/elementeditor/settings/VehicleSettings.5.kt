/*
 * Builds the editor panel for an OBD vehicle element. It offers a reading picker, an index
 * chooser, a color profile menu, min/max fields and a show-value switch. Each control writes back
 * through model.updateActiveContent with a lambda that returns a type paired with a copy of the
 * current obd config, changing only one field. Readings come from the view model's
 * availableElectricPids flow. Color profiles come from ThemeViewModel's shared uiState. When the
 * chosen reading has no index count, the function returns before drawing the index, color and
 * value sections.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import ch.renridex.drivehub.R
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Suppress("DeprecatedApiUsage")
@Composable
fun VehicleObdSettings(
    obd: ElementConfig.VehicleObd, model: ElementEditorViewModel, controller: NavController
) {
    HeaderText(R.string.page_settings_vehicle)

    Text(
        text = stringResource(R.string.settings_obd_select),
        style = MaterialTheme.typography.labelSmallEmphasized
    )

    val pids by model.availableElectricPids.collectAsState()
    // Choosing a reading pairs the new reading as the element type as well. The other edits keep
    // the type passed into the lambda.
    SingleEntryDropdown(options = pids,
        initialValue = obd.first,
        onValueChanged = { type -> model.updateActiveContent { _, _ -> type to obd.copy(first = type) } })

    Spacer(Modifier.height(ContentPadding))

    Text(
        text = stringResource(R.string.settings_obd_index_select),
        style = MaterialTheme.typography.labelSmallEmphasized
    )

    val selectedIndex = obd.index
    // Sets how many indexes each reading offers. For example, HV battery voltage gives 9, which
    // are indexes 0 to 8. Any other reading hits else and returns from the composable, so nothing
    // below is drawn.
    val amount = when (obd.first) {
        ElementType.OBD_GET_HV_BATTERY_VOLTAGE -> 9
        ElementType.OBD_GET_HV_BATTERY_CURRENT -> 5
        ElementType.OBD_GET_HV_BATTERY_POWER -> 1
        ElementType.OBD_GET_BATTERY_HEALTH -> 20
        ElementType.OBD_GET_BATTERY_TEMPERATURE -> 4
        else -> return
    }

    val possibleIndexValues = mutableListOf<Int>()
    // Fills the list with 0 until amount. For battery current, amount 5 yields 0, 1, 2, 3, 4.
    for (i in 0 until amount) possibleIndexValues += i
    // The label falls back to "N/A" when the stored index is outside the list. For example, index
    // 7 kept after switching from voltage (9 entries) to current (5 entries) makes getOrNull
    // return null.
    CustomDropdown(
        options = possibleIndexValues,
        selected = selectedIndex,
        onSelected = { newValue ->
            model.updateActiveContent { type, _ -> type to obd.copy(index = newValue) }
        },
        label = possibleIndexValues.getOrNull(selectedIndex) ?: "N/A",
        labelProvider = { "Index $it" }
    )
    // Lets the index be typed directly, alongside the dropdown. Text that isn't an integer is
    // dropped, but any integer is stored, including one beyond the dropdown's range or below zero.
    TextField(
        value = selectedIndex.toString(),
        onValueChange = { newValue ->
            newValue.toIntOrNull()?.let { value ->
                model.updateActiveContent { type, _ -> type to obd.copy(index = value) }
            }
        },
        isNumberField = true,
        labelRes = R.string.settings_obd_index
    )

    Spacer(Modifier.height(ContentPadding))
    SettingsSeparator()

    HeaderText(R.string.page_settings_colors)

    Text(
        text = stringResource(R.string.settings_color_select),
        style = MaterialTheme.typography.labelSmallEmphasized
    )

    // Collecting the theme state recomposes this panel whenever the list of color profiles
    // changes.
    val uiState by ThemeViewModel.getInstance().uiState.collectAsState()
    val profiles = uiState.colorProfiles
    // Only tracks whether the menu is open. It lives in composition memory and is never written
    // into the config.
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the first profile when no profile id matches obd.colorId. If the profile list
    // is empty, first() throws.
    val selectedProfile = profiles.firstOrNull { it.id == obd.colorId } ?: profiles.first()
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()
        ) {
            Text(selectedProfile.name)
        }
        DropdownMenu(
            expanded = expanded, onDismissRequest = { expanded = false }) {
            profiles.forEach { profile ->
                DropdownMenuItem(text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(Color(profile.needleColor), CircleShape)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(profile.name)
                    }
                }, onClick = {
                    model.updateActiveContent { type, _ ->
                        type to obd.copy(colorId = profile.id)
                    }
                    expanded = false
                })
            }
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(stringResource(R.string.settings_color_edit)) },
                leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                onClick = {
                    controller.navigate("color_profiles")
                    expanded = false
                })
        }
    }

    Spacer(Modifier.height(ContentPadding))
    SettingsSeparator()

    HeaderText(R.string.page_settings_values)

    // Input that is not a valid number is ignored
    Row {
        // Min and max are edited independently. Nothing here checks that min stays below max.
        TextField(
            value = obd.minValue.toString(),
            onValueChange = { v ->
                v.toFloatOrNull()?.let { f ->
                    model.updateActiveContent { type, _ -> type to obd.copy(minValue = f) }
                }
            },
            isNumberField = true,
            labelRes = R.string.settings_obd_min_value
        )
        TextField(
            value = obd.maxValue.toString(),
            onValueChange = { v ->
                v.toFloatOrNull()?.let { f ->
                    model.updateActiveContent { type, _ -> type to obd.copy(maxValue = f) }
                }
            },
            isNumberField = true,
            labelRes = R.string.settings_obd_max_value
        )
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.settings_obd_show_value),
            modifier = Modifier.weight(1f)
        )
        // The switch state comes straight from obd.showValue. The stored config drives what it
        // shows, rather than local state.
        Switch(
            checked = obd.showValue,
            onCheckedChange = { checked ->
                model.updateActiveContent { type, _ -> type to obd.copy(showValue = checked) }
            })
    }
}
