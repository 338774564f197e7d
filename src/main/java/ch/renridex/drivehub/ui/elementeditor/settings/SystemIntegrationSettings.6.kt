/*
 * Two Compose settings panels, one for action buttons and one for status icons, edit an element's
 * config. Each control builds a changed copy of a config and passes it to `updateActiveContent`,
 * whose lambda returns the unchanged type paired with the new config. Every handler except the
 * icon picker copies the config given as a parameter. The icon picker instead casts and copies the
 * config that the view model passes into the lambda.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.launcher.getIconForName
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import java.util.Locale

@Composable
fun ActionButtonSettings(
    config: ElementConfig.ActionButton,
    viewModel: ElementEditorViewModel,
    iconNames: List<String>
) {
    OutlinedTextField(value = config.title, onValueChange = { t ->
        viewModel.updateActiveContent { type, _ -> type to config.copy(title = t) }
    }, label = { Text("Button Title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

    // Icon picker
    Row {
        iconNames.forEach { s ->
            IconButton(onClick = {
                viewModel.updateActiveContent { type, cfg -> type to (cfg as ElementConfig.ActionButton).copy(iconKey = s) }
            }) {
                Icon(getIconForName(s), contentDescription = s)
            }
        }
    }

    // The float from the slider is truncated by toInt, so 12.7 is stored as 12. The range keeps
    // the radius between 0 and 32.
    Slider(
        value = config.cornerRadius.toFloat(), onValueChange = {
            viewModel.updateActiveContent { type, _ ->
                type to config.copy(cornerRadius = it.toInt())
            }
        }, valueRange = 0f..32f
    )
    // The stored Int is followed by the literal text ".dp", so a radius of 12 shows as "Corner
    // Radius: 12.dp".
    Text("Corner Radius: ${config.cornerRadius}.dp")

    Text("Background style")
    Row {
        // One button is shown for each BackgroundStyle entry, in declaration order.
        BackgroundStyle.entries.map { it.name }.forEach { s ->
            Button(onClick = {
                viewModel.updateActiveContent { type, _ ->
                    // "DEFAULT" clears the style; other names are stored in lower case
                    type to config.copy(backgroundStyle = if (s == "DEFAULT") null else s.lowercase(Locale.ROOT))
                }
            }) {
                Text(s, fontSize = 11.sp)
            }
        }
    }

    // Custom icon slot selector
    val iconSlotOptions = listOf("NONE", "XS", "SM", "MD", "LG", "XL")

    Text("Custom Icon Size")
    Row {
        // The chosen label is stored as is, so "NONE" is saved as a string, not as null.
        iconSlotOptions.forEach { s ->
            Button(onClick = {
                viewModel.updateActiveContent { type, _ ->
                    type to config.copy(iconSlot = s)
                }
            }) {
                Text(s)
            }
        }
    }

    // Common Actions Section
    CollapsibleSettingsSection(
        title = "Common Actions",
        subtitle = if (config.actions.isNotEmpty()) "${config.actions.size} actions configured" else "Not configured",
        defaultExpanded = false
    ) {
        CommonActionsSection(
            selectedActions = config.actions,
            onChange = { updatedActions ->
                viewModel.updateActiveContent { type, _ ->
                    type to config.copy(actions = updatedActions)
                }
            }
        )
    }
}

@Composable
fun StatusIconSettings(c: ElementConfig.StatusIcon, vm: ElementEditorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Color")
        ColorPickerRow(
            c.color?.let { Color(it.toInt()) },
            { color: Color? ->
                vm.updateActiveContent { type, _ ->
                    type to c.copy(color = color?.toArgb()?.toLong())
                }
            }
        )
        Text("Size: ${c.size}")
        // The range keeps the size between 8 and 128, and toInt truncates fractions.
        Slider(
            value = c.size.toFloat(),
            onValueChange = {
                vm.updateActiveContent { type, _ -> type to c.copy(size = it.toInt()) }
            },
            valueRange = 8f..128f
        )
    }
}
