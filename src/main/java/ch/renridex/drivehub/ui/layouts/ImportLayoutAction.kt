/*
 * A suspending callback that passes its stored JSON string to the view model's importLayout when
 * invoked.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import kotlinx.coroutines.CoroutineScope

/** Imports a layout from the given JSON data. */
class ImportLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val jsonData: String,
) : suspend (CoroutineScope) -> Unit {

    private suspend fun doImport(coroutineScope: CoroutineScope) {
        // Nothing here catches failures, so any exception from importLayout reaches whoever
        // invoked this action.
        vm.importLayout(jsonData)
    }

    override suspend fun invoke(scope: CoroutineScope) = doImport(scope)
}
