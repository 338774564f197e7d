package ch.renridex.drivehub.ui.layouts

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the layout's export JSON via vm.getExportData(layout.id), keeps it as pending export data
 * and then opens the document picker with a file name derived from the layout name.
 */
class ExportLayoutAction(
    private val scope: CoroutineScope,
    private val vm: LayoutManagementViewModel,
    private val layout: LauncherLayout,
    private val createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportData: MutableState<String?>,
) : () -> Unit {

    private suspend fun doExport(coroutineScope: CoroutineScope) {
        val json = vm.getExportData(layout.id)
        // This is set before the picker opens, so the picker result can find it once a URI comes
        // back.
        pendingExportData.value = json
        // Only spaces are replaced, so "My Layout" becomes "My_Layout.json".
        val fileName = layout.name.replace(" ", "_") + ".json"
        createDocumentLauncher.launch(fileName)
    }

    override fun invoke() {
        // This runs in the caller's scope, so cancelling that scope stops the export.
        scope.launch { doExport(this) }
    }
}
