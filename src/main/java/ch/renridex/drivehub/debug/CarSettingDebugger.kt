/*
 * Writes a text log of values read from content providers. start() first overwrites the file with
 * every key from the carsetting provider, then registers an observer that appends a timestamped
 * line for each change, then appends dumps from two more authorities. All output goes through
 * writeToFile, which opens and closes the file on each call. Each step catches and logs its own
 * exceptions, so one failing step does not stop the later ones.
 */
package ch.renridex.drivehub.debug

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CarSettingDebugger(
    private val contentResolver: ContentResolver,
    private val context: Context
) {

    /**
     * Lives in the app's private files directory, and each start() rewrites it from scratch.
     */
    private val logFile = File(context.filesDir, "carsetting_dump.txt")
    /**
     * sdf stamps the initial dump with date and time, while timeSdf stamps change lines with time
     * only. Both use the device's default locale.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val timeSdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Keeps the current observer so that a repeated observe() can unregister it before adding a
     * new one, which avoids duplicate change lines.
     */
    private var registeredObserver: ContentObserver? = null

    fun start() {
        Log.d("CarSettingDebugger", "Starting debugger...")
        try {
            // Ensure parent directory exists
            logFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            
            // initialDump truncates the file, so it has to run before the steps that append to it.
            initialDump()
            observe()
            
            // Also dump other providers
            dumpOtherProviders("carbt", "carbt")
            dumpOtherProviders("com.android.ecar.provider.contacts", "contacts")
        } catch (e: Exception) {
            Log.e("CarSettingDebugger", "Failed to start debugger: ${e.message}")
        }
    }

    private fun initialDump() {
        try {
            val bundle = contentResolver.call("carsetting", "GETALL", null, null)
            // Keys are sorted so each dump lists entries in a stable alphabetical order. A null
            // bundle gives an empty list.
            val keys = bundle?.keySet()?.sorted() ?: emptyList()
            val time = sdf.format(Date())
            
            val sb = StringBuilder()
            sb.append("=== INITIAL DUMP ($time) ===\n")
            if (bundle != null) {
                keys.forEach { key -> 
                    val value = bundle.get(key)
                    sb.append("$key = $value\n")
                }
            } else {
                sb.append("Bundle is null\n")
            }
            sb.append("\n=== CHANGES ===\n")
            
            // append=false replaces any earlier log. If this step fails, the error message
            // replaces it instead.
            writeToFile(sb.toString(), false)
            Log.d("CarSettingDebugger", "Initial dump written to $logFile")
        } catch (e: Exception) {
            Log.e("CarSettingDebugger", "Error in initial dump", e)
            writeToFile("ERROR in initial dump: ${e.message}\n", false)
        }
    }

    private fun observe() {
        // Change callbacks are delivered on the main thread's looper.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                logChange(uri)
            }
        }

        try {
            registeredObserver?.let { contentResolver.unregisterContentObserver(it) }
            registeredObserver = null
            contentResolver.registerContentObserver(Uri.parse("content://carsetting/"), true, observer)
            registeredObserver = observer
            Log.d("CarSettingDebugger", "ContentObserver registered for carsetting")
        } catch (e: Exception) {
            Log.e("CarSettingDebugger", "Failed to register ContentObserver: ${e.message}")
        }
    }

    private fun logChange(uri: Uri?) {
        if (uri == null) return
        try {
            val key = uri.lastPathSegment ?: "unknown"
            val time = timeSdf.format(Date())
            
            // Try to fetch the value directly for this specific key
            val value = try {
                val bundle = contentResolver.call("carsetting", "GET", key, null)
                // Looks under VALUE first and then under the key itself. A failed lookup gives
                // null, which is logged as ???.
                val v = bundle?.get("VALUE") ?: bundle?.get(key)
                v?.toString()
            } catch (e: Exception) {
                null
            }
            
            val logEntry = "$time | $key changed → ${value ?: "???"}\n"
            writeToFile(logEntry, true)
            Log.d("CarSettingDebugger", "Logged change: $logEntry")
        } catch (e: Exception) {
            Log.e("CarSettingDebugger", "Error logging change for $uri: ${e.message}")
        }
    }

    private fun dumpOtherProviders(authority: String, label: String) {
        try {
            val bundle = contentResolver.call(authority, "GETALL", null, null)
            // A null bundle writes nothing here, unlike initialDump, which records that the bundle
            // was null.
            if (bundle != null) {
                val keys = bundle.keySet().sorted()
                val sb = StringBuilder()
                sb.append("\n=== $label DUMP ===\n")
                keys.forEach { key -> sb.append("$key = ${bundle.get(key)}\n") }
                writeToFile(sb.toString(), true)
                Log.d("CarSettingDebugger", "Dumped $label")
            }
        } catch (e: Exception) {
            Log.w("CarSettingDebugger", "Failed to dump $authority: ${e.message}")
        }
    }

    private fun writeToFile(text: String, append: Boolean) {
        try {
            // use closes the writer even if write throws.
            FileWriter(logFile, append).use { it.write(text) }
        } catch (e: Exception) {
            Log.e("CarSettingDebugger", "Failed to write to file: $logFile. Error: ${e.message}")
        }
    }
}
