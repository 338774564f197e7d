/*
 * Compose settings controls for two element kinds: a private dropdown section that writes a chosen
 * app button style through the editor view model and closes its menu, and a widget panel that
 * either asks the caller to pick a system widget or shows the bound one. The dropdown flag and
 * widget picking stay with the caller.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Menu items for picking an app button's style; choosing one updates the button and closes the menu.
@Composable
private fun ColumnScope.AppButtonMenuItems(
    model: ElementEditorViewModel,
    button: ElementConfig.AppButton,
    dropdownState: MutableState<Boolean>,
) {
    val options = listOf("ICON", "SQUARE", "CIRCLE")
    options.forEach { style ->
        DropdownMenuItem(
            text = { Text(style) },
            onClick = {
                model.updateActiveContent { type, _ ->
                    val newButton = button.copy(label = style)
                    // The content type passed in is returned unchanged; only the button is
                    // replaced, copied from the button given to this function rather than from the
                    // lambda's second argument.
                    type to newButton
                }
                dropdownState.value = false
            }
        )
    }
}

@Composable
fun AppWidgetSettings(
    c: ElementConfig.AppWidget,
    pickWidget: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An id of -1 shows only the select button, while any other id shows its details; both
        // branches call the same pickWidget callback.
        if (c.appWidgetId == -1) {
            Button(onClick = pickWidget) {
                Text("Select System Widget")
            }
        } else {
            Text("Bound Widget ID: ${c.appWidgetId}")
            Text("Package: ${c.providerPackage}")
            Button(onClick = pickWidget) {
                Text("Change Widget")
            }
        }
    }
}
