package ch.renridex.drivehub.ui.layouts

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the pending export JSON to the picker-chosen URI via ContentResolver.
 */
class WriteExportAction(
    private val context: Context,
    private val uri: Uri,
    private val pendingExportData: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    private suspend fun doWrite(coroutineScope: CoroutineScope) {
        try {
            // If the resolver returns no stream, nothing is written and the pending data is kept.
            val written = context.contentResolver.openOutputStream(uri)?.use { stream ->
                val jsonData = pendingExportData.value
                if (jsonData != null) {
                    // String.toByteArray() encodes the text as UTF-8.
                    stream.write(jsonData.toByteArray())
                }
                true
            }
            // Clear pending data only once the write has completed.
            if (written == true) pendingExportData.value = null
        } catch (e: Exception) {
            // Errors are only logged; the pending data is kept so the export can be retried.
            e.printStackTrace()
        }
    }

    override suspend fun invoke(scope: CoroutineScope) = doWrite(scope)
}
