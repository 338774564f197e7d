package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

/**
 * Duplicates the layout under its name with " copy" appended; the result callback is ignored.
 */
class DuplicateLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
) : () -> Unit {

    /**
     * A layout named "Home" is duplicated as "Home copy".
     */
    override fun invoke() = vm.duplicate(layout.id, layout.name + " copy") { _ -> }
}
