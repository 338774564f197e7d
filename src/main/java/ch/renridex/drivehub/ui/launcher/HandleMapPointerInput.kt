/*
 * Handles pointer input for the map element's overlay button: in edit mode a drag moves the
 * button, otherwise a tap runs its actions. During a drag, dragOffset holds the running pixel
 * offset, which is folded into the stored fractional position when the drag ends.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig

suspend fun PointerInputScope.handleMapPointerInput(
    isRenderingPreview: Boolean,
    isEditMode: Boolean,
    cfg: ElementConfig.Map,
    maxWidthPx: Float,
    maxHeightPx: Float,
    onUpdateConfig: (ElementConfig.Map) -> Unit,
    dragOffset: MutableState<Offset>,
    onExecuteActions: (List<Action>) -> Unit
) {
    // Preview rendering installs no gesture detector, so the element ignores input.
    if (isRenderingPreview) return

    if (isEditMode) {
        // With width 400 px, overlayButtoneX 0.5 and a 100 px drag give (200 + 100) / 400 = 0.75,
        // and results past an edge are clamped to the 0..1 range. Each change is consumed so the
        // drag is not also handled elsewhere, and dragOffset is reset after saving so the next
        // drag starts from zero.
        detectDragGestures(
            onDragEnd = {
                // Store the dragged overlay button position as a fraction of the available size
                val newX = (cfg.overlayButtonX * maxWidthPx + dragOffset.value.x) / maxWidthPx
                val newY = (cfg.overlayButtonY * maxHeightPx + dragOffset.value.y) / maxHeightPx
                onUpdateConfig(
                    cfg.copy(
                        overlayButtonX = newX.coerceIn(0f, 1f),
                        overlayButtonY = newY.coerceIn(0f, 1f)
                    )
                )
                dragOffset.value = Offset.Zero
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffset.value += dragAmount
            }
        )
    } else {
        detectTapGestures(
            onTap = {
                if (cfg.overlayButtonActions.isNotEmpty()) {
                    // When the action list is empty, a tap has no effect.
                    onExecuteActions(cfg.overlayButtonActions)
                }
            }
        )
    }
}
