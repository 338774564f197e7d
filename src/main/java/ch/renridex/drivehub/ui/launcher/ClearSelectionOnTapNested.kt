package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel

/**
 * Variant of [clearSelectionOnTap] run by [clearSelectionOnEachGesture]: consumes the first
 * unconsumed pointer-DOWN and clears the editor selection.
 */
internal suspend fun AwaitPointerEventScope.clearSelectionOnTapNested(vm: LauncherViewModel) {
    // Only the down is awaited; later moves and the lift stay unconsumed for other handlers.
    awaitFirstDown(requireUnconsumed = true).consume()
    vm.selectElement(null)
}
