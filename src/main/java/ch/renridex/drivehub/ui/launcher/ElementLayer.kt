/*
 * Draws one launcher element in the editor as a box placed at the element's dp position and size,
 * with a border, background and clip shape chosen from its type and config. While the element is
 * selected, a full-frame overlay turns drags into a move. When the element is also active, a
 * corner handle turns drags into a resize. Both gestures build up a local dp offset that previews
 * the change, and they reach the caller through onFrameCommitted only when the gesture ends. The
 * caller owns the committed frame: once it feeds a new x, y, width or height back in, the
 * remembered offsets are keyed on those values and start again from zero.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Reports a changed frame only through onFrameCommitted as (x, y, width, height) in dp, after
 * passing it through snapDp with snapToGrid. onSelect receives true on a long press, and false on
 * a tap or at the start of a move or resize drag. editorHandleMode and scale only decide whether
 * the resize handle is drawn, and content is drawn inside the frame, padded or not by type.
 */
@Composable
fun ElementLayer(
    element: LauncherElement,
    selected: Boolean,
    snapToGrid: Boolean,
    isActive: Boolean,
    editorHandleMode: String,
    scale: Float,
    showGrid: Boolean,
    showResizeHandle: Boolean,
    onSelect: (Boolean) -> Unit,
    onFrameCommitted: (Float, Float, Float, Float) -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onResizeEdge: (ResizeEdge, ResizeDirection) -> Unit,
    content: @Composable () -> Unit
) {
    // Gestures arrive in pixels while the element stores dp, and this density gives the
    // pixels-per-dp factor used in both directions.
    val density = LocalDensity.current
    // The gesture lambdas live as long as their pointerInput keys, so this keeps them calling the
    // newest callback instead of the one captured when the gesture loop started.
    val currentOnFrameCommitted by rememberUpdatedState(onFrameCommitted)
    // Holds the unsaved move in dp, which is added to element.x and element.y for the preview.
    // Keying on the committed position drops the offset as soon as the caller stores a new
    // position, so a finished drag is not added on top of the new values.
    var dragOffset by remember(element.id, element.x, element.y) { mutableStateOf(Offset.Zero) }
    // Follows the same pattern for the unsaved resize, which resets whenever the stored width or
    // height changes.
    var resizeOffset by remember(element.id, element.width, element.height) { mutableStateOf(Offset.Zero) }

    val minSize = 24f
    // The preview size never drops below 24 dp; for example, a width of 100 with a resize offset
    // of -90 shows 24, not 10.
    val previewWidth = (element.width + resizeOffset.x).coerceAtLeast(24f)
    val previewHeight = (element.height + resizeOffset.y).coerceAtLeast(24f)

    // Rectangle, media background and video player configs carry their own radius; any other
    // element uses 0 for TEXT and 16 otherwise.
    val cornerRadius = when (val cfg = element.config) {
        is ch.renridex.drivehub.domain.ElementConfig.Rectangle -> cfg.cornerRadius.toFloat()
        is ch.renridex.drivehub.domain.ElementConfig.MediaBackground -> cfg.cornerRadius.toFloat()
        is ch.renridex.drivehub.domain.ElementConfig.VideoPlayer -> cfg.cornerRadius.toFloat()
        else -> if (element.type == ch.renridex.drivehub.domain.ElementType.TEXT) 0f else 16f
    }
    // Border, background and clip all share this one shape, so all three follow the same corners.
    val shape = RoundedCornerShape(cornerRadius.dp)

    // Determine if the element is a "bare" widget that shouldn't have standard edit boxes
    val isWidget = element.type in listOf(
        ElementType.APP_WIDGET,
        ElementType.CLOCK,
        ElementType.VEHICLE_OBD,
        ElementType.SETTINGS_BUTTON,
        ElementType.APP_DRAWER_BUTTON,
        ElementType.ASSISTANT_BUTTON,
        ElementType.DRIVING_MODE_SELECTOR,
        ElementType.WIFI_STATUS,
        ElementType.CELLULAR_STATUS,
        ElementType.BLUETOOTH_STATUS,
        ElementType.WEATHER,
        ElementType.MEDIA_PLAY_PAUSE,
        ElementType.MEDIA_NEXT,
        ElementType.MEDIA_PREV,
        ElementType.MEDIA_PROGRESS,
        ElementType.MEDIA_COVER,
        ElementType.MEDIA_VISUALIZER,
        ElementType.MEDIA_BACKGROUND,
        ElementType.RECTANGLE,
        ElementType.TEXT,
        ElementType.LYRICS,
        ElementType.GROUP,
        ElementType.RADIO_STATIONS_LIST,
        ElementType.RADIO_STATION_BUTTON,
        ElementType.TV_STATIONS_LIST,
        ElementType.TV_STATION_BUTTON,
        ElementType.MEDIA_SOURCE_BUTTON,
        ElementType.ACTION_BUTTON,
        ElementType.VEHICLE_STATUS,
        ElementType.CLIMATE_CONTROL,
        ElementType.APP_BUTTON,
        ElementType.PANEL,
        ElementType.ICON
    )

    // Elements whose content fills the frame without inner padding
    val fillsFrame = element.type in listOf(
        ElementType.APP_WIDGET,
        ElementType.VEHICLE_OBD,
        ElementType.SETTINGS_BUTTON,
        ElementType.APP_DRAWER_BUTTON,
        ElementType.ASSISTANT_BUTTON,
        ElementType.DRIVING_MODE_SELECTOR,
        ElementType.WIFI_STATUS,
        ElementType.CELLULAR_STATUS,
        ElementType.BLUETOOTH_STATUS,
        ElementType.WEATHER,
        ElementType.MEDIA_COVER,
        ElementType.MEDIA_BACKGROUND,
        ElementType.RECTANGLE,
        ElementType.TEXT,
        ElementType.LYRICS,
        ElementType.GROUP,
        ElementType.VEHICLE_STATUS,
        ElementType.CLIMATE_CONTROL,
        ElementType.APP_BUTTON,
        ElementType.MAP,
        ElementType.CAMERA,
        ElementType.VIDEO_PLAYER
    )

    // Selected and active uses primary, selected alone uses a half-transparent outline, and an
    // unselected type outside the widget list uses a fainter outline. Unselected widgets stay
    // transparent.
    val borderColor = when {
        selected && isActive       -> MaterialTheme.colorScheme.primary
        selected                   -> MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
        !isWidget                  -> MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
        else                       -> Color.Transparent
    }
    // Widgets draw no backdrop of their own, apart from a faint primary tint while selected and
    // active. Every other type gets a mostly opaque surface color behind its content.
    val backgroundColor = if (isWidget) {
        if (selected && isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
    }

    // The outer frame carries placement, preview size and stacking. The offset adds the drag
    // preview before converting to pixels; for example, x 100 plus a drag of 15 at density 2 lands
    // at 230 px. The active element is lifted to z-index 1000 so it draws above its neighbours.
    Box(
        modifier = Modifier
            .offset {
                // dp -> pixel conversion
                IntOffset(
                    ((element.x + dragOffset.x) * density.density).roundToInt(),
                    ((element.y + dragOffset.y) * density.density).roundToInt()
                )
            }
            .size(
                width = previewWidth.dp,
                height = previewHeight.dp
            )
            .zIndex(if (isActive) 1000f else element.zIndex.toFloat())
    ) {
        // The border is 1 dp only while selected, and every type except VIDEO_PLAYER is clipped to
        // the shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(
                    width = if (selected) 1.dp else 0.dp,
                    color = borderColor,
                    shape = shape
                )
                .background(backgroundColor, shape)
                .then(if (element.type != ch.renridex.drivehub.domain.ElementType.VIDEO_PLAYER) Modifier.clip(shape) else Modifier)
                .then(
                    if (selected) Modifier.pointerInput(element.id) {
                        // Tap handling exists only while the element is selected, and it restarts
                        // only when the element id changes.
                        detectTapGestures(
                            onLongPress = { onSelect(true) },
                            onTap = { onSelect(false) }
                        )
                    } else Modifier
                )

        ) {
            // Types in the fills-frame list get no inset, and all others get 4 dp of padding
            // inside the border.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (fillsFrame) 0.dp else 4.dp)
            ) {
                content()
            }
        }

        // The move overlay is drawn after the content, so it lies on top of the element and covers
        // its whole frame.
        if (selected) {

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(element.id, element.x, element.y, element.width, element.height, snapToGrid) {
                        // The pointerInput keys restart this loop when the frame or snapToGrid
                        // changes, so onDragEnd reads the current element values. Each step
                        // divides the pixel delta by density, so a 30 px move at density 2 adds 15
                        // dp. When the drag ends, the preview position is snapped and committed
                        // together with the preview size, and then the offset is cleared. A cancel
                        // only clears the offset.
                        detectDragGestures(
                            onDragStart = {
                                onSelect(false)
                            },
                            onDragEnd = {
                                val finalX = snapDp(element.x + dragOffset.x, snapToGrid)
                                val finalY = snapDp(element.y + dragOffset.y, snapToGrid)
                                currentOnFrameCommitted(finalX, finalY, previewWidth, previewHeight)
                                dragOffset = Offset.Zero
                            },
                            onDragCancel = { dragOffset = Offset.Zero },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                // pixel -> dp
                                dragOffset = dragOffset.copy(
                                    x = dragOffset.x + (dragAmount.x / density.density),
                                    y = dragOffset.y + (dragAmount.y / density.density)
                                )
                            }
                        )
                    }
            )
        }

        // The size label and the resize handle appear only when the element is both selected and
        // active.
        if (selected && isActive) {
            // Technical indicator for Edit Mode: Dimensions Label

            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = (-24).dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                // The label shows the preview size cut to whole dp, so it follows a resize as it
                // happens, and it sits 24 dp above the frame's top-left corner.
                Text(
                    text = "${previewWidth.toInt()} x ${previewHeight.toInt()}",
                    color = Color.White,
                    fontSize = 12.sp
                )
            }

            // Edit Mode Handle Logic
            val isSmall = (48f * scale) < 20f
            // The mode is compared case-insensitively: OFF always hides the handle and ON always
            // shows it. Any other value hides it only when 48 scaled falls under 20. For example,
            // scale 0.4 gives 19.2 and hides it, while scale 0.5 gives 24 and shows it.
            val showActualHandle = when {
                editorHandleMode.uppercase() == "OFF" -> false
                editorHandleMode.uppercase() == "ON"  -> true
                else                                  -> !isSmall
            }

            // The caller's showResizeHandle can still suppress the handle when the mode would show
            // it.
            if (showActualHandle && showResizeHandle) {
                // The handle is placed after the move overlay, so in the bottom-right 48 dp corner
                // it lies above the overlay and receives the drag.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(48.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                            RoundedCornerShape(topStart = 12.dp, bottomEnd = 16.dp)
                        )
                        .pointerInput(element.id, element.x, element.y, element.width, element.height, snapToGrid) {
                            // When the drag ends, width and height are clamped to minSize,
                            // snapped, and committed with the unchanged x and y, so a resize moves
                            // only the bottom-right corner. For example, a width of 100 plus an 80
                            // px drag at density 2 gives 140 before snapping. A cancel discards
                            // the offset.
                            detectDragGestures(
                                onDragStart = {
                                    onSelect(false)
                                },
                                onDragEnd = {
                                    val finalW = snapDp((element.width + resizeOffset.x).coerceAtLeast(minSize), snapToGrid)
                                    val finalH = snapDp((element.height + resizeOffset.y).coerceAtLeast(minSize), snapToGrid)
                                    currentOnFrameCommitted(element.x, element.y, finalW, finalH)
                                    resizeOffset = Offset.Zero
                                },
                                onDragCancel = { resizeOffset = Offset.Zero },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    // pixel -> dp
                                    resizeOffset = resizeOffset.copy(
                                        x = resizeOffset.x + (dragAmount.x / density.density),
                                        y = resizeOffset.y + (dragAmount.y / density.density)
                                    )
                                }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The glyph is only a visual marker; the gestures belong to the surrounding
                    // box.
                    Text("◢", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}
