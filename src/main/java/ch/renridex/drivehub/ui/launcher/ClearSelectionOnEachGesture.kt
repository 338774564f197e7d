package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel

/**
 * Top-level pointer-input loop that clears the editor selection on true background taps
 * only.  Uses [awaitFirstDown] with requireUnconsumed = true so that downs already
 * consumed by other detectors are ignored.
 */
internal suspend fun PointerInputScope.clearSelectionOnEachGesture(vm: LauncherViewModel) {
    // Restarts per gesture, so every background press clears the selection again, not only the
    // first.
    awaitEachGesture {
        clearSelectionOnTapNested(vm)
    }
}
