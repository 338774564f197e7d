/*
 * Stores the picked color as the draft's needle color. Opaque colors pack to a negative Long, so
 * white becomes -1.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import ch.renridex.drivehub.ui.viewmodel.ColorProfileViewModel

internal class UpdateNeedleColor(private val vm: ColorProfileViewModel) : (Color) -> Unit {
    override fun invoke(color: Color) {
        vm.updateDraft {
            it.copy(needleColor = color.toArgb().toLong())
        }
    }
}
