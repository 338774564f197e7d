/*
 * Starts a voice assistant or related screen by one strategy chosen from VoiceStartMode: an
 * explicit activity component, a package launch intent, a standard intent action, a broadcast or a
 * settings screen. launch reports each step to onStatus and the log, then hands off to one try
 * helper; each helper returns whether its start call went through, not whether anything appeared.
 * AUTO_TRY_ALL instead runs eight attempts in a fixed order and judges each by whether the
 * foreground package changed. The object keeps no state between calls beyond its log tag.
 */
package ch.renridex.drivehub.system

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import kotlinx.coroutines.delay

object VoiceAssistantLauncher {

    private const val TAG = "Voice"

    /**
     * Only AUTO_TRY_ALL suspends, because of its delays; every other mode makes one attempt and
     * returns at once. The initial foreground package is used only in the first status message.
     */
    suspend fun launch(context: Context, mode: VoiceStartMode, onStatus: (String) -> Unit = {}) {
        val initialFg = getForegroundPackage(context)
        val msg = "Voice: Start $mode (FG: $initialFg)"
        Log.d(TAG, msg)
        onStatus(msg)

        // The Boolean returned by each helper is dropped, so a caller learns the outcome only
        // through onStatus and the log.
        when (mode) {
            VoiceStartMode.VOICE_COMMAND -> tryLaunchVoiceCommand(context, onStatus)
            VoiceStartMode.ASSIST -> tryLaunchAssist(context, onStatus)
            VoiceStartMode.GOOGLE_VOICE_ACTIVITY -> tryLaunchComponent(context, "com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity", "GOOGLE_VOICE_ACTIVITY", onStatus)
            VoiceStartMode.GOOGLE_ASSISTANT_ACTIVITY -> tryLaunchComponent(context, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.staticui.opa.AssistantActivity", "GOOGLE_ASSISTANT_ACTIVITY", onStatus)
            VoiceStartMode.GOOGLE_OPA_ACTIVITY -> tryLaunchComponent(context, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.staticui.opa.OpaActivity", "GOOGLE_OPA_ACTIVITY", onStatus)
            VoiceStartMode.GOOGLE_QUERY_ACTIVITY -> tryLaunchComponent(context, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.queryentry.QueryEntryActivity", "GOOGLE_QUERY_ACTIVITY", onStatus)
            VoiceStartMode.GOOGLE_HANDSFREE_ACTIVITY -> tryLaunchComponent(context, "com.google.android.googlequicksearchbox", "com.google.android.voicesearch.handsfree.HandsFreeActivity", "GOOGLE_HANDSFREE_ACTIVITY", onStatus)
            VoiceStartMode.GEMINI_PACKAGE_LAUNCH -> tryLaunchPackage(context, "com.google.android.apps.bard", onStatus)
            VoiceStartMode.GOOGLE_PACKAGE_LAUNCH -> tryLaunchPackage(context, "com.google.android.googlequicksearchbox", onStatus)
            VoiceStartMode.SEARCH_LONG_PRESS -> tryIntent(context, Intent(Intent.ACTION_SEARCH_LONG_PRESS), "SEARCH_LONG_PRESS", onStatus)
            // Both simulate-key modes produce a status message only, because trySimulateKey starts
            // nothing.
            VoiceStartMode.SIMULATE_KEY_ASSIST -> trySimulateKey(KeyEvent.KEYCODE_ASSIST, "KEYCODE_ASSIST", onStatus)
            VoiceStartMode.SIMULATE_KEY_VOICE_ASSIST -> trySimulateKey(KeyEvent.KEYCODE_VOICE_ASSIST, "KEYCODE_VOICE_ASSIST", onStatus)
            VoiceStartMode.CHINA_HU_FYT_VOICE -> tryBroadcast(context, "com.syu.voice.start", onStatus)
            VoiceStartMode.CHINA_HU_MS_VOICE -> tryBroadcast(context, "com.syu.ms.voice", onStatus)
            VoiceStartMode.CHINA_HU_OPEN_VOICE -> tryBroadcast(context, "action.launcher.OPEN_VOICE", onStatus)
            VoiceStartMode.OPEN_ASSISTANT_SETTINGS -> tryOpenSettings(context, "android.settings.DIGITAL_ASSISTANT_SETTINGS", onStatus)
            VoiceStartMode.OPEN_OVERLAY_SETTINGS -> tryOpenSettings(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, onStatus)
            VoiceStartMode.AUTO_TRY_ALL -> {
                // Attempts run in list order, so earlier entries get the first chance; each entry
                // takes the context and status callback so one loop can drive every helper.
                val sequence = listOf<(Context, (String) -> Unit) -> Boolean>(
                    { c, cb -> tryLaunchComponent(c, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.staticui.opa.AssistantActivity", "OPA_ASSISTANT", cb) },
                    { c, cb -> tryLaunchComponent(c, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.staticui.opa.OpaActivity", "OPA_MAIN", cb) },
                    { c, cb -> tryLaunchComponent(c, "com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.queryentry.QueryEntryActivity", "GSA_QUERY", cb) },
                    { c, cb -> tryBroadcast(c, "com.syu.voice.start", cb) },
                    { c, cb -> tryBroadcast(c, "com.syu.ms.voice", cb) },
                    { c, cb -> tryLaunchVoiceCommand(c, cb) },
                    { c, cb -> tryLaunchAssist(c, cb) },
                    { c, cb -> tryLaunchPackage(c, "com.google.android.apps.bard", cb) }
                )

                // Try each variant until another app comes to the foreground
                for (action in sequence) {
                    action(context, onStatus)
                    // The 1200 ms pause gives the started app time to reach the front before the
                    // check; a shorter pause could judge a working attempt as failed and fire the
                    // next one on top of it.
                    delay(1200)
                    val fg = getForegroundPackage(context)
                    // Success needs a non-null package that is neither this app nor one whose name
                    // contains "launcher"; a foreground of "com.example.launcher3" or null
                    // therefore counts as no change and the loop goes on.
                    if (fg != null && fg != context.packageName && !fg.contains("launcher")) {
                        val successMsg = "Voice: Success! New FG: $fg"
                        Log.d(TAG, successMsg)
                        onStatus(successMsg)
                        return
                    } else {
                        Log.d(TAG, "Voice: No visual change, trying next...")
                    }
                }
                // Reached only after all eight attempts ran with no qualifying foreground change.
                onStatus("Voice: Sequence finished")
            }
        }
    }

    /**
     * Reads the top activity's package from the first entry of getRunningTasks(1); an empty list
     * gives null, and any exception, including a missing service cast, also gives null.
     */
    private fun getForegroundPackage(context: Context): String? {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            am.getRunningTasks(1).firstOrNull()?.topActivity?.packageName
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sends an implicit broadcast with only an action set and returns true whether or not any
     * receiver exists, so this result never signals failure.
     */
    private fun tryBroadcast(context: Context, action: String, onStatus: (String) -> Unit): Boolean {
        val msg = "Voice: Broadcast $action"
        Log.d(TAG, msg)
        onStatus(msg)
        context.sendBroadcast(Intent(action))
        return true
    }

    private fun trySimulateKey(keyCode: Int, keyName: String, onStatus: (String) -> Unit): Boolean {
        onStatus("Voice: Simulating Key $keyName ($keyCode)")
        // Only reports the attempt; no key event is injected.
        return false
    }

    /**
     * NEW_TASK is added when the context is not an Activity, since starting an activity from such
     * a context requires it; a missing settings screen or any other exception yields false.
     */
    private fun tryOpenSettings(context: Context, action: String, onStatus: (String) -> Unit): Boolean {
        onStatus("Voice: Opening settings...")
        return try {
            val intent = Intent(action)
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Starts whatever handles ACTION_VOICE_COMMAND through tryIntent.
     */
    private fun tryLaunchVoiceCommand(context: Context, onStatus: (String) -> Unit): Boolean {
        val intent = Intent(Intent.ACTION_VOICE_COMMAND)
        return tryIntent(context, intent, "VOICE_COMMAND", onStatus)
    }

    /**
     * Starts whatever handles ACTION_ASSIST through tryIntent.
     */
    private fun tryLaunchAssist(context: Context, onStatus: (String) -> Unit): Boolean {
        val intent = Intent(Intent.ACTION_ASSIST)
        return tryIntent(context, intent, "ASSIST", onStatus)
    }

    /**
     * Builds an intent with only an explicit component and no action, so it works only if that
     * exact class exists and can be started by other apps; otherwise tryIntent catches the
     * exception and returns false.
     */
    private fun tryLaunchComponent(
        context: Context,
        pkg: String,
        cls: String,
        modeName: String,
        onStatus: (String) -> Unit
    ): Boolean {
        val intent = Intent().apply {
            component = ComponentName(pkg, cls)
        }
        return tryIntent(context, intent, modeName, onStatus)
    }

    /**
     * Resolves the package's launch intent; null, meaning the package is absent or has no launch
     * activity, gives false without any start attempt.
     */
    private fun tryLaunchPackage(context: Context, packageName: String, onStatus: (String) -> Unit): Boolean {
        val msg = "Voice: Pkg $packageName"
        Log.d(TAG, msg)
        onStatus(msg)
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                if (context !is android.app.Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Adds NEW_TASK to the passed intent itself before starting it, so callers hand in a freshly
     * built intent; any exception from startActivity becomes false.
     */
    private fun tryIntent(
        context: Context,
        intent: Intent,
        modeName: String,
        onStatus: (String) -> Unit
    ): Boolean {
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val msg = "Voice: Try $modeName"
        onStatus(msg)
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
