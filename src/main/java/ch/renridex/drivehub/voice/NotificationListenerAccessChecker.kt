/*
 * Implements NotificationListenerAccess on Android settings. isEnabled reads the secure setting
 * that lists enabled notification listeners and reports whether any entry belongs to this app's
 * package. openSettings launches the listener-access screen, falls back to general settings, and
 * reports which path ran as a SettingsNavigationResult.
 */
package ch.renridex.drivehub.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import ch.renridex.drivehub.system.LogManager

class NotificationListenerAccessChecker(
    private val context: Context,
    private val logManager: LogManager? = null
) : NotificationListenerAccess {

    override fun isEnabled(): Boolean {
        val myPackageName = context.packageName
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        // The value is colon-separated flattened component names, and null or empty means no
        // listener is enabled. Unparseable entries are skipped. Matching is by package only, so
        // any component of this app counts.
        if (!flat.isNullOrEmpty()) {
            val names = flat.split(":")
            for (name in names) {
                val cn = ComponentName.unflattenFromString(name)
                if (cn != null) {
                    if (cn.packageName == myPackageName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun openSettings(): SettingsNavigationResult {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
            // NEW_TASK is needed because the supplied Context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        try {
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return SettingsNavigationResult.SUCCESS
            } else {
                logManager?.voice("Notification Listener Settings not found, trying general settings")
                val fallbackIntent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (fallbackIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(fallbackIntent)
                    return SettingsNavigationResult.FALLBACK_USED
                }
                return SettingsNavigationResult.ACTIVITY_NOT_FOUND
            }
        } catch (e: Exception) {
            // Any exception from resolving or starting an activity becomes FAILED instead of
            // propagating.
            logManager?.voice("Failed to open settings: ${e.message}", "ERROR")
            return SettingsNavigationResult.FAILED
        }
    }
}
