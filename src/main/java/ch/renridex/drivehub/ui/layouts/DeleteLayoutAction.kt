/*
 * A no-argument callback that asks the view model to delete the captured layout by its id.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

class DeleteLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
) : () -> Unit {
    override fun invoke() = vm.delete(layout.id)
}
