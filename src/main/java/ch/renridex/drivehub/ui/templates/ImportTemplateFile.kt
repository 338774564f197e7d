/*
 * Reads the whole text of a picked file and passes it to the view model's import on the main
 * thread.
 */
package ch.renridex.drivehub.ui.templates

import android.content.Context
import android.net.Uri

import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importTemplateFile(
    context: Context,
    uri: Uri,
    viewModel: GroupTemplateManagementViewModel,
) {
    try {
        // If the resolver returns a null stream, the import is skipped silently; failures only
        // print a stack trace.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val text = stream.bufferedReader().use { it.readText() }
            withContext(Dispatchers.Main) { viewModel.importTemplate(text) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
