/*
 * Rounds a dp value to the nearest multiple of a grid step.
 */
package ch.renridex.drivehub.ui.launcher

import kotlin.math.roundToInt

internal fun snapDp(value: Float, enabled: Boolean, gridDp: Float = 8f): Float {
    if (!enabled || gridDp <= 0f) return value
    // With the default 8 dp grid, 13 gives 13/8 = 1.625, which rounds to 2 and returns 16.
    return (value / gridDp).roundToInt() * gridDp
}
