package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaSource

/**
 * Never changes actions itself; every edit passes a whole new list to onUpdate, and only the
 * picker's visibility is kept here.
 */
@Composable
fun ActionListEditor(
    actions: List<Action>,
    mediaSources: List<MediaSource>,
    onUpdate: (List<Action>) -> Unit
) {
    var showPicker by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEachIndexed { i, action ->
            Card {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            action.javaClass.simpleName,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            action.toString(),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Move up/down/remove
                    IconButton(
                        onClick = {
                            if (i > 0) {
                                // Works on a copy, so the caller's list stays as it is until
                                // onUpdate.
                                val newList = actions.toMutableList().apply {
                                    // removeAt(i) runs before add, so index i - 1 is unchanged.
                                    // [A,B,C] with i = 1 becomes [A,C], then [B,A,C].
                                    add(i - 1, removeAt(i))
                                }
                                onUpdate(newList)
                            }
                        },
                        enabled = i > 0
                    ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move Up") }
                    IconButton(
                        onClick = {
                            if (i < actions.size - 1) {
                                val newList = actions.toMutableList().apply {
                                    // After removeAt(i) the list is one shorter, so i + 1 lands
                                    // after the former next item. [A,B,C] with i = 0 becomes
                                    // [B,C], then [B,A,C].
                                    add(i + 1, removeAt(i))
                                }
                                onUpdate(newList)
                            }
                        },
                        enabled = i < actions.size - 1
                    ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move Down") }
                    // Removal goes by position, so only the item at i goes, even when other
                    // actions are equal to it.
                    IconButton(
                        onClick = { onUpdate(actions.filterIndexed { idx, _ -> idx != i }) }
                    ) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
                }
            }
        }
        Button(
            onClick = { showPicker = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("+ Add Action")
        }
    }

    // A picked action is appended at the end, and the dialog closes in the same step.
    if (showPicker) {
        ActionPickerDialog(
            mediaSources = mediaSources,
            onDismiss = { showPicker = false },
            onPick = { action ->
                onUpdate(actions + action)
                showPicker = false
            }
        )
    }
}
