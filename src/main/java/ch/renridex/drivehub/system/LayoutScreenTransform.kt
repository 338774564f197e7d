/*
 * Maps a rectangle on a fixed design canvas onto the real screen, scaling it uniformly and keeping
 * the canvas centred.
 */
package ch.renridex.drivehub.system

object LayoutScreenTransform {
    /**
     * Convert a designer element rect into a stable screen-space rect.
     */
    fun elementRect(
        elementX: Float,
        elementY: Float,
        elementWidth: Float,
        elementHeight: Float,
        designWidth: Float,
        designHeight: Float,
        targetDpi: Int,
        screenWidthPx: Float,
        screenHeightPx: Float
    ): ElementScreenRect {
        // A zero or negative design size would divide by zero below, so an empty rect is returned.
        if (designWidth <= 0f || designHeight <= 0f) {
            return ElementScreenRect(0f, 0f, 0f, 0f)
        }
        val densityScale = targetDpi / 160f
        val widthScale = screenWidthPx / designWidth
        val heightScale = screenHeightPx / designHeight
        // The smaller ratio fits the whole canvas on screen: design 1000x500 on 1920x1080 gives
        // min(1.92, 2.16) = 1.92.
        val fitScale = if (widthScale < heightScale) widthScale else heightScale
        // Offsets are taken from the canvas centre and re-anchored at the screen centre, which
        // pads the leftover axis evenly.
        val left = screenWidthPx / 2f + ((elementX * densityScale) - designWidth / 2f) * fitScale
        val top = screenHeightPx / 2f + ((elementY * densityScale) - designHeight / 2f) * fitScale
        return ElementScreenRect(
            left = left,
            top = top,
            right = left + elementWidth * densityScale * fitScale,
            bottom = top + elementHeight * densityScale * fitScale
        )
    }
}
