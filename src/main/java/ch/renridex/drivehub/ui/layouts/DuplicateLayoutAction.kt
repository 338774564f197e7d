package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

/**
 * Duplicates the layout under its name with " copy" appended; the result goes to onResult.
 */
class DuplicateLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
    private val onResult: (Result<Long>) -> Unit = {},
) : () -> Unit {

    /**
     * A layout named "Home" is duplicated as "Home copy".
     */
    override fun invoke() = vm.duplicate(layout.id, layout.name + " copy", onResult)
}
