/*
 * Copies the picked color into the draft's peak-hold color, converting it to a packed ARGB value
 * stored as Long.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import ch.renridex.drivehub.ui.viewmodel.ColorProfileViewModel

internal class UpdatePeakHoldColor(private val vm: ColorProfileViewModel) : (Color) -> Unit {
    override fun invoke(color: Color) {
        vm.updateDraft {
            it.copy(peakHoldColor = color.toArgb().toLong())
        }
    }
}
