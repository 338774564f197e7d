/*
 * Renders the editing panel for a group element: a summary row per child, a clip switch, and a
 * field for saving the group as a template. Each child's edit button passes its list index to the
 * view model's enterSubElement. The clip switch writes a copied config back through
 * updateActiveContent. The template button only reports a name to onNameSubmit, which does nothing
 * by default, and the typed name is kept in local state rather than in the config.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.displayName
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

@Composable
fun GroupSettings(c: ElementConfig.Group, vm: ElementEditorViewModel, onNameSubmit: (String) -> Unit = {}) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Group contains ${c.children.size} elements:",
            style = MaterialTheme.typography.titleSmall
        )
        
        // The index is the child's position in c.children, and it is the only thing
        // enterSubElement receives to pick the child.
        c.children.forEachIndexed { index, element ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives this column the leftover width, which keeps the edit button
                    // at the row's right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(element.title ?: element.type.displayName(), style = MaterialTheme.typography.bodyMedium)
                        // toInt drops any fraction before display, so a floating-point x of 12.7
                        // shows as 12.
                        Text(
                            "Pos: ${element.x.toInt()}, ${element.y.toInt()} | Size: ${element.width.toInt()}x${element.height.toInt()}",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    IconButton(onClick = {
                        vm.enterSubElement(index)
                    }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit child")
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Clip Content")
            Spacer(Modifier.weight(1f))
            Switch(
                checked = c.clipContent,
                onCheckedChange = { clip ->
                    vm.updateActiveContent { type, _ -> type to c.copy(clipContent = clip) }
                }
            )
        }

        Spacer(Modifier.height(8.dp))
        // remember without keys keeps the typed text across recompositions, but it is not tied to
        // c and is lost once this panel leaves composition.
        var text by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                label = { Text("Template name") }
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = {
                onNameSubmit(text.trim().ifBlank { "Template" })
                text = ""
            }) {
                Icon(Icons.Default.Star, contentDescription = "Save as template")
            }
        }
    }
}
