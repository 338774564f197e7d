/*
 * A no-argument callback that makes the view model switch to the captured layout, identified by
 * its id.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

class SwitchLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
) : () -> Unit {
    override fun invoke() = vm.switchTo(layout.id)
}
