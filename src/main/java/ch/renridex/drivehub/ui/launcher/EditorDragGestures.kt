package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag recognizer for the editor.
 *
 * Waits for a pointer-DOWN without requiring it to be unconsumed, then follows the
 * first pressed pointer of each event.
 *
 * onDragDelta fires each time the accumulated movement exceeds 8 px,
 * then again for the flush of any residual movement on release.
 * onDragEnd fires unconditionally when the pointer lifts.
 */
internal suspend fun PointerInputScope.detectEditorDrag(
    onDragDelta: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // Each gesture restarts tracking with zeroed accumulators, so leftover movement from one drag
    // never carries into the next.
    awaitEachGesture {
        trackEditorDrag(onDragDelta, onDragEnd)
    }
}
