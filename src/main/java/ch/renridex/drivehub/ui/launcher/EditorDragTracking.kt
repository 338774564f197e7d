/*
 * Follows one gesture from its first down, summing the first pressed pointer's movement, reporting
 * it whenever the sum passes 8 px, then flushing any remainder and ending once no pointer is
 * pressed.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.sqrt

internal suspend fun AwaitPointerEventScope.trackEditorDrag(
    onDragDelta: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dispatched = false
    var accX = 0f
    var accY = 0f
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull { it.pressed } ?: break
        accX += change.position.x - change.previousPosition.x
        accY += change.position.y - change.previousPosition.y
        // The threshold applies to the combined distance, so moves of (5,0) then (5,0) sum to 10
        // px and fire onDragDelta(10, 0).
        if (sqrt(accX * accX + accY * accY) > 8f) {
            change.consume()
            onDragDelta(accX, accY)
            dispatched = true
            accX = 0f
            accY = 0f
        }
        if (!change.pressed) break
        event = awaitPointerEvent()
    }
    if (accX != 0f || accY != 0f) onDragDelta(accX, accY)
    onDragEnd()
}
