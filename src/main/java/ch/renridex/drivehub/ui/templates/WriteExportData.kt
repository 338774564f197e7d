/*
 * Writes the export data stashed by the export handler to the chosen file, then clears it.
 */
package ch.renridex.drivehub.ui.templates

import android.content.Context
import android.net.Uri

import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

internal suspend fun writeExportData(
    context: Context,
    uri: Uri,
    viewModel: GroupTemplateManagementViewModel,
) {
    try {
        // If no stream opens, the data stays pending; if there is no data, nothing is written.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            viewModel.pendingExportData?.let { json ->
                os.write(json.toByteArray())
            }
            // Cleared only once the write has completed.
            viewModel.pendingExportData = null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
