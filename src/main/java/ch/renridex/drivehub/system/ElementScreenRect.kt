package ch.renridex.drivehub.system

/**
 * Represents a normalized element rectangle in final screen pixels.
 */
data class ElementScreenRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Computed on each access; the result is negative when right is less than left.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
