/*
 * Composable pieces and click handlers for choosing and building an Action: plain text labels, a
 * row of filter chips for picking one name, and a dropdown listing numbered codes with labels.
 * Each choice lives in a MutableState that the caller passes in: a String for a chosen name, a
 * nullable Boolean for three-way flags, an Int for the chosen code and a Boolean for whether the
 * dropdown is open. The click handlers write to those states, and the composables read them to
 * mark the current choice. The action builders read the same states at call time and hand a new
 * Action to the caller's callback, so an action always reflects the latest choice.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.ChipKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import ch.renridex.drivehub.domain.Action

/**
 * Shows s as plain text. When the low two bits of i equal 2 and the composer is skipping, the
 * group is skipped and the text shown before stays on screen.
 */
fun pickerItemText(s: String, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C375@24111L11:ActionEditor.kt#4szafb")
    if ((i and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1012748119, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:375)")
        }
        TextKt.Text__4IGK_g(s, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Stores the picked name and then closes the menu, so one tap both selects an item and dismisses
 * the list.
 */
fun selectMusicItem(s: String, selected: MutableState<String>, expanded: MutableState<Boolean>) {
    writeMusicName(selected, s)
    writeMenuOpen(expanded, false)
}

/**
 * Builds the PlayMusic action from the name held at the moment of the call, not at composition
 * time.
 */
fun playMusicAction(function: (Action) -> Unit, state: MutableState<String>) {
    function(Action.PlayMusic(readMusicName(state)))
}

private fun readMediaName(state: MutableState<String>): String = state.value

/**
 * Emits one FilterChip per entry of list; a chip is shown selected when its text equals the
 * current value of state. An empty list emits no chips, and duplicate names give several chips
 * that are selected together.
 */
fun musicChipRow(list: List<String>, state: MutableState<String>, flowRowScope: FlowRowScope, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C*386@24962L11,386@24983L11,386@24920L75:ActionEditor.kt#4szafb")
    // Here the change flags are the bits under mask 0x11, and a value of 16 lets an unchanged row
    // be skipped.
    if ((i and 0x11) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1126094758, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:385)")
        }
        for (s in list) {
            val areEqual = readMediaName(state) == s
            ComposerKt.sourceInformationMarkerStart(composer, -382457311, "CC(remember):ActionEditor.kt#9igjgp")
            // The click lambda is remembered per chip and rebuilt only when s changes or when
            // nothing has been stored yet (Composer.Empty). This keeps the same lambda across
            // recompositions.
            val changed = composer.changed(s)
            var o = composer.rememberedValue()
            if (changed || o == Composer.Empty) {
                o = { selectMediaChip(s, state) }
                composer.updateRememberedValue(o)
            }
            val function = o as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            // The label lambda is remembered under a fixed key and draws s through chipLabel;
            // clicking stores s as the chosen name.
            ChipKt.FilterChip(areEqual, function, ComposableLambdaKt.rememberComposableLambda(1416309155, true, { given0: Composer, given1: Int -> chipLabel(s, given0, given1) }, composer, 54) as Function2<Composer, Int, Unit>?, null, false, null, null, null, null, null, null, null, composer, 384, 0, 4088)
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Writes s into state; the next recomposition of musicChipRow then marks that chip as selected.
 */
fun selectMediaChip(s: String, state: MutableState<String>) {
    writeMediaName(state, s)
}

/**
 * Label for a single chip, using the same skip rule as pickerItemText.
 */
fun chipLabel(s: String, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C386@24985L7:ActionEditor.kt#4szafb")
    if ((i and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1416309155, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:386)")
        }
        TextKt.Text__4IGK_g(s, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Builds MediaControl from the name held in state when called.
 */
fun mediaControlAction(function: (Action) -> Unit, state: MutableState<String>) {
    function(Action.MediaControl(readMediaName(state)))
}

private fun readBooleanFlag(state: MutableState<Boolean?>): Boolean? = state.value

/**
 * The three setters that follow cover all values of the flag: null, true and false.
 */
fun clearBooleanFlag(state: MutableState<Boolean?>) {
    writeNullableFlag(state, null)
}

fun setBooleanFlagTrue(state: MutableState<Boolean?>) {
    writeNullableFlag(state, true)
}

fun setBooleanFlagFalse(state: MutableState<Boolean?>) {
    writeNullableFlag(state, false)
}

/**
 * Passes the flag to ToggleMqtt exactly as stored, so null reaches the action unchanged.
 */
fun toggleMqttAction(function: (Action) -> Unit, state: MutableState<Boolean?>) {
    function(Action.ToggleMqtt(readBooleanFlag(state)))
}

private fun readNaviVoiceFlag(state: MutableState<Boolean?>): Boolean? = state.value

fun clearNaviVoiceFlag(state: MutableState<Boolean?>) {
    writeNullableFlagAlt(state, null)
}

fun setNaviVoiceFlagTrue(state: MutableState<Boolean?>) {
    writeNullableFlagAlt(state, true)
}

fun setNaviVoiceFlagFalse(state: MutableState<Boolean?>) {
    writeNullableFlagAlt(state, false)
}

/**
 * Same pattern as toggleMqttAction, reading the same kind of state through a separate reader.
 */
fun toggleNaviVoiceAction(function: (Action) -> Unit, state: MutableState<Boolean?>) {
    function(Action.ToggleNaviVoice(readNaviVoiceFlag(state)))
}

/**
 * Needs no state, so it can be called at any time.
 */
fun resetObdPeaksAction(function: (Action) -> Unit) {
    function(Action.ResetObdPeaks)
}

private fun readSelectedCode(state: MutableState<Int>): Int = state.value

private fun writeSelectedCode(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readDropdownFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeDropdownFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Opens the code dropdown; selectCodeItem and closeDropdown set the flag back to false.
 */
fun openDropdown(state: MutableState<Boolean>) {
    writeDropdownFlag(state, true)
}

/**
 * Draws the button text for the chosen code. It scans list in order and uses the label of the
 * first pair whose Int equals the value in state. For example, with list [(1,"A"),(2,"B")], a
 * state of 2 shows "B", while a state of 3, or any state with an empty list, finds nothing and
 * falls back to the number.
 */
fun selectedCodeLabel(list: List<Pair<Int, String>>, state: MutableState<Int>, outlinedButtonScope: RowScope, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C450@30006L77:ActionEditor.kt#4szafb")
    if ((i and 0x11) != 16 || !composer.skipping) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1043850301, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:450)")
        }
        // The loop stops either on a match or when the iterator is used up, and the latter leaves
        // o null. The state is read again on every pass.
        val iterator = list.iterator()
        var o: Pair<Int, String>?
        do {
            if (!iterator.hasNext()) {
                o = null
                break
            }
            o = iterator.next()
        } while (o?.first != readSelectedCode(state))
        val pair = o
        // Codes without a known label are shown by number
        val second: String = pair?.second ?: ("Code " + readSelectedCode(state))
        TextKt.Text__4IGK_g(second, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

fun closeDropdown(state: MutableState<Boolean>) {
    writeDropdownFlag(state, false)
}

/**
 * Emits one DropdownMenuItem per pair, with the label built by codeItemLabel. Clicking an item
 * stores its code and closes the menu.
 */
fun codeDropdownItems(list: List<Pair<Int, String>>, state: MutableState<Int>, state1: MutableState<Boolean>, columnScope: ColumnScope, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C*454@30395L14,454@30421L39,454@30371L90:ActionEditor.kt#4szafb")
    if ((i and 0x11) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1385077296, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:453)")
        }
        for (pair in list) {
            val intValue = pair.first
            val s = pair.second
            val function = ComposableLambdaKt.rememberComposableLambda(-1079659001, true, { given0: Composer, given1: Int -> codeItemLabel(s, given0, given1) }, composer, 54) as Function2<Composer, Int, Unit>
            ComposerKt.sourceInformationMarkerStart(composer, -1740044514, "CC(remember):ActionEditor.kt#9igjgp")
            // The click lambda is keyed only on the code, so it is rebuilt when a pair's number
            // changes, not when its label changes.
            val changed = composer.changed(intValue)
            var o = composer.rememberedValue()
            if (changed || o == Composer.Empty) {
                o = { selectCodeItem(intValue, state, state1) }
                composer.updateRememberedValue(o)
            }
            val function1 = o as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            AndroidMenu_androidKt.DropdownMenuItem(function, function1, null, null, null, false, null, null, null, composer, 6, 508)
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Label for one dropdown entry, using the same skip rule as the other text labels.
 */
fun codeItemLabel(s: String, composer: Composer, i: Int) {
    ComposerKt.sourceInformation(composer, "C454@30397L10:ActionEditor.kt#4szafb")
    if ((i and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1079659001, i, -1, "ch.renridex.drivehub.ui.elementeditor.components.ActionPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActionEditor.kt:454)")
        }
        TextKt.Text__4IGK_g(s, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Writes the code first and then closes the menu, so the button label already shows the new code
 * once the menu is gone.
 */
private fun selectCodeItem(i: Int, state: MutableState<Int>, state1: MutableState<Boolean>) {
    writeSelectedCode(state, i)
    writeDropdownFlag(state1, false)
}

/**
 * Sends the code held in state when called, even when list has no label for it.
 */
fun sendBcButtonAction(function: (Action) -> Unit, state: MutableState<Int>) {
    function(Action.SendBcButton(readSelectedCode(state)))
}

private fun readCodeAlt(state: MutableState<Int>): Int = state.value

private fun writeCodeAlt(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readTextAlt(state: MutableState<String>): String = state.value

private fun readFlagAlt(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagAlt(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Sets the flag to true; this module has no matching call that clears it.
 */
fun openFlagAlt(state: MutableState<Boolean>) {
    writeFlagAlt(state, true)
}
