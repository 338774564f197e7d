package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel

/**
 * Clears the editor selection when the user touches a part of the canvas that is NOT
 * already consumed by a child element's pointerInput (i.e. true background touches only).
 *
 * The first unconsumed pointer-DOWN is consumed here before the selection is cleared.
 */
internal suspend fun AwaitPointerEventScope.clearSelectionOnTap(vm: LauncherViewModel) {
    // Consuming marks the down handled for detectors that run later; selection clears on press,
    // not release.
    awaitFirstDown(requireUnconsumed = true).consume()
    vm.selectElement(null)
}
