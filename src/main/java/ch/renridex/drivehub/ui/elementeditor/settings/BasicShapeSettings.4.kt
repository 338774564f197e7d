/*
 * Private updaters and label composables for editing a text element's settings. Each updater hands
 * model.updateActiveContent a lambda that keeps the incoming type and returns a copy of the given
 * text config with one field replaced. The lambda ignores the second argument, so each update is
 * built on the text passed in by the caller. The label composables show a string in a Text at
 * 11.sp, 9.sp or the default size.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

private fun updateText(model: ElementEditorViewModel, text: ElementConfig.Text, t: String) {
    model.updateActiveContent { type, _ -> type to text.copy(text = t) }
}

private fun updateSize(model: ElementEditorViewModel, text: ElementConfig.Text, f: Float) {
    // toInt truncates toward zero, so a slider value of 14.9f is stored as size 14.
    model.updateActiveContent { type, _ -> type to text.copy(size = f.toInt()) }
}

// "DEFAULT" clears the choice; other values are stored in lower case.
private fun updateChoiceA(model: ElementEditorViewModel, text: ElementConfig.Text, s: String) {
    // The check is case-sensitive: "default" is not cleared but stored as "default", while "Serif"
    // becomes "serif".
    model.updateActiveContent { type, _ ->
        type to text.copy(choiceA = if (s == "DEFAULT") null else s.lowercase())
    }
}

@Composable
fun RowScope.fontSizeLabelLarge(s: String) {
    Text(s, fontSize = 11.sp)
}

private fun updateChoiceB(model: ElementEditorViewModel, text: ElementConfig.Text, s: String) {
    // Unlike choiceA and choiceC, the string is stored exactly as given, with no "DEFAULT" mapping
    // or lowercasing.
    model.updateActiveContent { type, _ -> type to text.copy(choiceB = s) }
}

@Composable
fun RowScope.choiceLabelB(s: String) {
    Text(s, fontSize = 9.sp)
}

private fun updateLabel(model: ElementEditorViewModel, text: ElementConfig.Text, t: String) {
    model.updateActiveContent { type, _ -> type to text.copy(label = t) }
}

private fun updateLineSize(model: ElementEditorViewModel, text: ElementConfig.Text, f: Float) {
    // Same truncation as updateSize: 2.7f becomes lineSize 2.
    model.updateActiveContent { type, _ -> type to text.copy(lineSize = f.toInt()) }
}

// "DEFAULT" clears the choice; other values are stored in lower case.
private fun updateChoiceC(model: ElementEditorViewModel, text: ElementConfig.Text, s: String) {
    model.updateActiveContent { type, _ ->
        type to text.copy(choiceC = if (s == "DEFAULT") null else s.lowercase())
    }
}

@Composable
fun RowScope.choiceLabelLarge(s: String) {
    Text(s, fontSize = 11.sp)
}

private fun updateChoiceD(model: ElementEditorViewModel, text: ElementConfig.Text, s: String) {
    model.updateActiveContent { type, _ -> type to text.copy(choiceD = s) }
}

@Composable
fun RowScope.choiceLabelSmall(s: String) {
    Text(s, fontSize = 9.sp)
}

private fun updateNamedChoice(model: ElementEditorViewModel, text: ElementConfig.Text, s: String) {
    model.updateActiveContent { type, _ -> type to text.copy(namedChoice = s) }
}

@Composable
fun RowScope.plainLabel(s: String) {
    Text(s)
}

private fun updateActions(model: ElementEditorViewModel, text: ElementConfig.Text, updatedActions: List<*>) {
    // The list is stored as passed, replacing the whole actions value rather than merging with it.
    model.updateActiveContent { type, _ -> type to text.copy(actions = updatedActions) }
}
