package ch.renridex.drivehub.ui.layouts

import android.content.Context
import android.net.Uri
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a layout export file as UTF-8 text and hands it to the import flow on the main thread. */
internal suspend fun importLayoutFile(
  context: Context,
  uri: Uri,
  vm: LayoutManagementViewModel,
) {
  try {
    // If the resolver returns null, no stream is opened and nothing is imported.
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
      val text =
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
          reader.readText()
        }
      // The import always runs on the main thread, whichever dispatcher read the file.
      withContext(Dispatchers.Main) { ImportLayoutAction(vm, text)(this) }
    }
  } catch (exception: Exception) {
    // Any read or decode failure is only printed, and the view model is left unchanged.
    exception.printStackTrace()
  }
}
