package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.Action

// A group is expanded when it was toggled open, or, if never toggled, while a search is active.
fun LazyListScope.actionGroups(
    groups: Map<String, List<String>>,
    expandedGroups: SnapshotStateMap<String, Boolean>,
    searchText: MutableState<String>,
    focusAsAction: MutableState<String>
) {
    groups.forEach { (groupName, groupActions) ->
        val filtered = groupActions.filter {
            // Underscores become spaces so a query like "switch page" matches "SWITCH_PAGE". A
            // match on the group name keeps every action of that group. An empty query matches
            // everything.
            it.replace("_", " ").contains(actionPickerSearchText(searchText), ignoreCase = true) ||
                    groupName.contains(actionPickerSearchText(searchText), ignoreCase = true)
        }

        // Groups with no matching action get no header at all, not an empty one.
        if (filtered.isNotEmpty()) {
            // Map keys are unique, so the group name is a stable, unique item key.
            item(key = groupName) {
                val isExpanded = expandedGroups[groupName] ?: actionPickerSearchText(searchText).isNotBlank()

                // A click stores the inverse of what is shown. A group opened only by the search
                // becomes an explicit false and stays collapsed after the search is cleared.
                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { expandedGroups[groupName] = !isExpanded }
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = groupName,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The weighted spacer pushes the count to the row's end.
                        Spacer(modifier = Modifier.weight(1f))
                        // This shows the filtered count, not the group's total.
                        Text(
                            text = "${filtered.size} actions",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            // This must match the rule for isExpanded in the header item, or the arrow and the
            // visible rows disagree.
            if (expandedGroups[groupName] ?: actionPickerSearchText(searchText).isNotBlank()) {
                items(filtered) { action ->
                    ActionItemRow(action, focusAsAction)
                }
            }
        }
    }
}

@Composable
private fun ActionItemRow(
    action: String,
    focusAsAction: MutableState<String>
) {
    // The whole row and the radio button both select the action, so either tap works.
    Surface(
        onClick = { setActionPickerValue(focusAsAction, action) },
        color = Color.Transparent,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = focusAsAction.value == action,
                onClick = { setActionPickerValue(focusAsAction, action) }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = action,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun SearchClearButton(searchText: MutableState<String>) {
    IconButton(onClick = { clearSearch(searchText) }) {
        Icon(Icons.Default.Clear, "Clear")
    }
}

fun resetActionPickerValue(focusAsAction: MutableState<String>) {
    setActionPickerValue(focusAsAction, null)
}

fun clearSearch(searchText: MutableState<String>) {
    setActionPickerSearchText(searchText, "")
}

fun onSearchChanged(searchText: MutableState<String>, newValue: String) {
    setActionPickerSearchText(searchText, newValue)
}

private fun actionPickerPageName(state: MutableState<String>): String = state.value

private fun actionPickerPageIndex(state: MutableState<String>): String = state.value

fun onPageNameChanged(pageName: MutableState<String>, newValue: String) {
    setActionPickerPageName(pageName, newValue)
}

fun onPageIndexChanged(pageIndex: MutableState<String>, newValue: String) {
    setActionPickerPageIndex(pageIndex, newValue)
}

// A page index that is not a number falls back to 0.
fun onSwitchPageClick(
    onActionSelected: (Action) -> Unit,
    pageName: MutableState<String>,
    pageIndex: MutableState<String>
) {
    // toIntOrNull accepts a sign, so "-1" passes through as -1. A value like " 3" with spaces, or
    // "", gives null and so page 0.
    val indexInt = actionPickerPageIndex(pageIndex).toIntOrNull()
    // The page name is passed exactly as typed, including empty.
    val action = Action.SwitchPage(actionPickerPageName(pageName), indexInt ?: 0)
    onActionSelected(action)
}

private fun actionPickerLayoutName(state: MutableState<String>): String = state.value

fun onLayoutNameChanged(layoutName: MutableState<String>, newValue: String) {
    setActionPickerLayoutName(layoutName, newValue)
}

fun onSwitchLayoutClick(onActionSelected: (Action) -> Unit, layoutName: MutableState<String>) {
    // The layout name is passed unchecked, including empty.
    val action = Action.SwitchLayout(actionPickerLayoutName(layoutName))
    onActionSelected(action)
}

private fun actionPickerExtraText(state: MutableState<String>): String = state.value

private fun actionPickerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setActionPickerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun enableActionPickerFlag(flag: MutableState<Boolean>) {
    setActionPickerFlag(flag, true)
}
