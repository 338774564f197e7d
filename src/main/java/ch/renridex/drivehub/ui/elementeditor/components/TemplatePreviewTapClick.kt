/*
 * Awaits the first pointer down, even one already consumed, consumes it, then calls onClick on
 * press.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.awaitTapAndClick(onClick: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onClick()
}
