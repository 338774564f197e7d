/*
 * Turns an export request into a callback that fetches the template's export data, stashes it on
 * the view model, and then opens a file-creation launcher.
 */
package ch.renridex.drivehub.ui.templates

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportTemplateHandler(
    private val scope: CoroutineScope,
    private val viewModel: GroupTemplateManagementViewModel,
    private val template: GroupTemplate,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val data = viewModel.getExportData(template.id)
            // This is set before launching, so the write step can read it once the user picks a
            // destination.
            viewModel.pendingExportData = data
            // For example, a template named "Weekly Trip" suggests Weekly_Trip.json.
            launcher.launch("${template.name.replace(" ", "_")}.json")
        }
    }
}
