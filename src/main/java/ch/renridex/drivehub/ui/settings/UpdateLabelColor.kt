/*
 * Writes the picked color into the view model draft's label color, packed as an ARGB Int and then
 * sign-extended to Long.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import ch.renridex.drivehub.ui.viewmodel.ColorProfileViewModel

internal class UpdateLabelColor(private val vm: ColorProfileViewModel) : (Color) -> Unit {
    override fun invoke(color: Color) {
        vm.updateDraft {
            it.copy(labelColor = color.toArgb().toLong())
        }
    }
}
