/*
 * Every onClock...Changed extension copies the passed ElementConfig.Clock with one field replaced
 * and hands it to updateActiveContent, paired with the unchanged type. The RowScope label
 * composables only render their key as small text and share no state with the callbacks.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Clock settings: callbacks that change a single field of an ElementConfig.Clock
// through the editor, and small button labels for those fields.

private fun ElementEditorViewModel.onClockFirstFlagChanged(clock: ElementConfig.Clock, newValue: Boolean) {
    // The lambda keeps the type it receives and ignores its second argument, so the result is
    // built only from the clock parameter.
    updateActiveContent { type, _ -> type to clock.copy(hideHours = newValue) }
}

private fun ElementEditorViewModel.onClockSecondFlagChanged(clock: ElementConfig.Clock, newValue: Boolean) {
    updateActiveContent { type, _ -> type to clock.copy(hideMinutes = newValue) }
}

/**
 * toInt truncates toward zero, so a value of 2.9 stores scale 2 and -0.5 stores 0.
 */
private fun ElementEditorViewModel.onClockScaleChanged(clock: ElementConfig.Clock, newValue: Float) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            scale = newValue.toInt(),
        )
    }
}

@Composable
private fun RowScope.ClockStyleLabel(key: String) {
    Text(text = key, fontSize = 11.sp)
}

/**
 * Any other value is lowercased, so "BOLD" becomes "bold". Only the exact upper-case "DEFAULT"
 * maps to null, so "default" is stored as a style.
 */
private fun ElementEditorViewModel.onClockStyleChanged(clock: ElementConfig.Clock, newValue: String) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            // "DEFAULT" clears the choice
            style = if (newValue == "DEFAULT") null else newValue.lowercase(),
        )
    }
}

private fun ElementEditorViewModel.onClockTextChanged(clock: ElementConfig.Clock, newValue: String) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            text = newValue,
        )
    }
}

/**
 * Uses 9.sp, smaller than the 11.sp of the style and font labels.
 */
@Composable
private fun RowScope.ClockTextLabel(key: String) {
    Text(text = key, fontSize = 9.sp)
}

/**
 * Truncates like onClockScaleChanged, so 14.7 becomes size 14.
 */
private fun ElementEditorViewModel.onClockSizeChanged(clock: ElementConfig.Clock, newValue: Float) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            size = newValue.toInt(),
        )
    }
}

/**
 * Same mapping as onClockStyleChanged: "Mono" is stored as "mono" and "DEFAULT" as null.
 */
private fun ElementEditorViewModel.onClockFontChanged(clock: ElementConfig.Clock, newValue: String) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            // "DEFAULT" clears the choice
            font = if (newValue == "DEFAULT") null else newValue.lowercase(),
        )
    }
}

@Composable
private fun RowScope.ClockFontLabel(key: String) {
    Text(text = key, fontSize = 11.sp)
}

private fun ElementEditorViewModel.onClockSuffixChanged(clock: ElementConfig.Clock, newValue: String) {
    updateActiveContent { type, _ ->
        type to clock.copy(
            suffix = newValue,
        )
    }
}

@Composable
private fun RowScope.ClockSuffixLabel(key: String) {
    Text(text = key, fontSize = 9.sp)
}
