/*
 * A one-argument callback that renames the captured layout, by id, to whatever name it receives.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

class RenameLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
) : (String) -> Unit {
    override fun invoke(name: String) = vm.rename(layout.id, name)
}
