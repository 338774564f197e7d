/*
 * Sends each message to Android Logcat under one tag, and also to a LogManager with a level label
 * once setLogManager has supplied one. Until then, only Logcat receives messages.
 */
package ch.renridex.drivehub.obd.util

import android.util.Log
import ch.renridex.drivehub.system.LogManager

object ObdLog {
    private const val TAG = "DriveHub_OBD"
    private var logManager: LogManager? = null

    fun setLogManager(manager: LogManager) {
        logManager = manager
    }

    fun d(message: String) {
        Log.d(TAG, message)
        logManager?.obd(message, "DEBUG")
    }

    fun i(message: String) {
        Log.i(TAG, message)
        logManager?.obd(message, "INFO")
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
        // A null throwable is still forwarded, recorded with the error text "unknown".
        logManager?.obd(message, "ERROR", mapOf("error" to (throwable?.message ?: "unknown")))
    }

    fun v(message: String) {
        Log.v(TAG, message)
        logManager?.obd(message, "VERB")
    }
}
