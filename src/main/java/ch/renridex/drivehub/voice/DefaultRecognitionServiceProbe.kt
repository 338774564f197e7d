/*
 * Lists the package names of installed speech recognition services, found by querying services
 * that handle the RecognitionService interface.
 */
package ch.renridex.drivehub.voice

import android.content.Context
import android.content.Intent
import android.speech.RecognitionService

class DefaultRecognitionServiceProbe(
    private val context: Context
) : RecognitionServiceProbe {

    override fun queryInstalledRecognitionServices(): List<String> {
        val packageManager = context.packageManager
        // Any failure from the package manager yields an empty list rather than an exception.
        val services = try {
            packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
        } catch (_: Exception) {
            emptyList()
        }

        return services.mapNotNull { resolveInfo ->
            resolveInfo.serviceInfo?.packageName
        }
    }
}
