/*
 * Holds the helpers behind the app button settings: the toggles for menu expanded states, the
 * labels and items of the package dropdown, and one handler per editable field. Each on* handler
 * passes a lambda to updateActiveContent on the editor view model. That lambda calls the matching
 * content builder, which returns a copy of the app button with one field changed, paired with the
 * element type it was given. The menu states are plain MutableState<Boolean> values set through
 * small helpers. Picking a package also closes the dropdown.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import java.util.Locale

// Helpers of the app button settings: the menu state toggles, the labels for the
// package dropdown and the handlers that copy an edited app button back into the
// active element content.

private fun isStateTrue(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the Boolean that marks a menu as expanded or not; because it is a Compose MutableState,
 * composables that read it recompose after the write.
 */
private fun setState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opens a menu by setting its state to true; it returns nothing.
 */
fun setStateTrueAndReturn(state: MutableState<Boolean>) {
    setState(state, true)
}

@Composable
fun RowScope.PackageLabel(packages: List<Pair<String, String>>, appButton: ElementConfig.AppButton) {
    // Finds the display name by package name, and the first matching pair wins if several share
    // one. A package that is unset or not in the list shows "None": with [("a.b", "Maps")],
    // packageName "a.b" shows "Maps".
    val label = packages.find { it.first == appButton.packageName }?.second ?: "None"
    Text(label)
}

@Composable
fun ColumnScope.PackageDropdownItems(packages: List<Pair<String, String>>, viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, packageExpanded: MutableState<Boolean>) {
    packages.forEach { pkg ->
        val onClick = remember(viewModel, appButton, pkg.first) {
            { onPackageSelected(viewModel, appButton, pkg.first, packageExpanded) }
        }
        // The second element of each pair is the visible text, while the first is the value that
        // gets stored.
        DropdownMenuItem({ PackageItemText(pkg.second) }, onClick)
    }
}

fun setStateFalseAndReturn(state: MutableState<Boolean>) {
    setState(state, false)
}

@Composable
fun PackageItemText(text: String) {
    Text(text)
}

fun onPackageSelected(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, packageName: String, packageExpanded: MutableState<Boolean>) {
    // The choice is stored first, then the dropdown is closed by setting its expanded state to
    // false.
    viewModel.updateActiveContent { type, config -> packageSelectionContent(appButton, packageName, type, config) }
    setState(packageExpanded, false)
}

/**
 * The incoming config is not read. The result is the captured app button with only packageName
 * replaced, paired with the unchanged type, and the other builders below follow the same pattern.
 */
fun packageSelectionContent(appButton: ElementConfig.AppButton, packageName: String, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    return type to appButton.copy(packageName = packageName)
}

fun onCustomLabelChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, customLabel: String) {
    viewModel.updateActiveContent { type, config -> customLabelContent(appButton, customLabel, type, config) }
}

/**
 * Non-blank text is kept exactly as typed, including surrounding spaces: "  " becomes null, while
 * " Home" stays " Home".
 */
fun customLabelContent(appButton: ElementConfig.AppButton, customLabel: String, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    // A blank entry clears the custom label
    return type to appButton.copy(customLabel = customLabel.ifBlank { null })
}

fun onFlagChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, value: Boolean) {
    viewModel.updateActiveContent { type, config -> flagContent(appButton, value, type, config) }
}

fun flagContent(appButton: ElementConfig.AppButton, value: Boolean, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    return type to appButton.copy(showAppLabel = value)
}

fun onSizeChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, width: Float) {
    viewModel.updateActiveContent { type, config -> sizeContent(appButton, width, type, config) }
}

fun sizeContent(appButton: ElementConfig.AppButton, width: Float, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    // toInt truncates toward zero, so a slider value of 47.9 is stored as 47. This sets the button
    // width, not iconWidth.
    return type to appButton.copy(width = width.toInt())
}

fun onHeightChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, height: Float) {
    viewModel.updateActiveContent { type, config -> heightContent(appButton, height, type, config) }
}

fun heightContent(appButton: ElementConfig.AppButton, height: Float, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    // Only iconHeight changes, truncated the same way, so 23.6 becomes 23.
    return type to appButton.copy(iconHeight = height.toInt())
}

fun onWidthChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, iconWidth: Float) {
    viewModel.updateActiveContent { type, config -> widthContent(appButton, iconWidth, type, config) }
}

fun widthContent(appButton: ElementConfig.AppButton, iconWidth: Float, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    return type to appButton.copy(iconWidth = iconWidth.toInt())
}

fun onLabelTypeChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, type: String) {
    viewModel.updateActiveContent { elementType, config -> labelTypeContent(appButton, type, elementType, config) }
}

/**
 * For example, "ICON" is stored as "icon". Locale.ROOT keeps the lowercasing the same whatever the
 * device language.
 */
fun labelTypeContent(appButton: ElementConfig.AppButton, type: String, elementType: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    // "DEFAULT" clears the label type, other options are stored in lower case
    return elementType to appButton.copy(
        labelType = if (type == "DEFAULT") null else type.lowercase(Locale.ROOT)
    )
}

@Composable
fun RowScope.LabelTypeText(type: String) {
    Text(type, fontSize = 11.sp)
}

fun onTextChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, text: String) {
    viewModel.updateActiveContent { type, config -> textContent(appButton, text, type, config) }
}

/**
 * Text is stored as typed; unlike the custom label, a blank value stays an empty string rather
 * than becoming null.
 */
fun textContent(appButton: ElementConfig.AppButton, text: String, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    return type to appButton.copy(text = text)
}

@Composable
fun RowScope.TextRow(label: String) {
    Text(label, fontSize = 9.sp)
}

fun onSubtitleChanged(viewModel: ElementEditorViewModel, appButton: ElementConfig.AppButton, subtitle: String) {
    viewModel.updateActiveContent { type, config -> subtitleContent(appButton, subtitle, type, config) }
}

/**
 * Subtitle follows the same rule as text: an empty entry is kept as an empty string.
 */
fun subtitleContent(appButton: ElementConfig.AppButton, subtitle: String, type: ElementType, config: ElementConfig): Pair<ElementType, ElementConfig> {
    return type to appButton.copy(subtitle = subtitle)
}

@Composable
fun RowScope.SubtitleText(label: String) {
    Text(label)
}

/**
 * Behaves the same as isStateTrue above, reading the given state without changing it.
 */
private fun isStateTrue2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setState2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets the passed state to true; setState2FalseAndReturn sets it back to false.
 */
fun setState2TrueAndReturn(state: MutableState<Boolean>) {
    setState2(state, true)
}

@Composable
fun RowScope.DesignText(appButton: ElementConfig.AppButton) {
    // Shows the stored design value directly, with no mapping to another display name.
    Text(appButton.design)
}

fun setState2FalseAndReturn(state: MutableState<Boolean>) {
    setState2(state, false)
}
