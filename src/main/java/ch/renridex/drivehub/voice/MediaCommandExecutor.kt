/*
 * Carries out parsed voice commands by starting other apps or by driving the active media session.
 * execute branches on the command type. Search and playlist requests send a play-from-search
 * intent to YouTube Music, navigation sends a Google Maps URI, and calls send a tel: URI; all of
 * these pass through tryStartIntent. Play, pause, skip and resume go through
 * executeTransportCommand, which picks a session with MediaSessionSelector and sends
 * TransportControls, or falls back to media key events. Each result carries details built by
 * createDetails. Settings are read on each call, and work that should not block the caller is
 * launched in applicationScope.
 */
package ch.renridex.drivehub.voice

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.system.LogManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * applicationScope must outlive individual calls, because the delayed return to the home screen
 * and the saving of the last used package run there after execute has returned. accessChecker and
 * sessionSelector have defaults so that tests can pass other ones in.
 */
class MediaCommandExecutor(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val logManager: LogManager? = null,    private val applicationScope: kotlinx.coroutines.CoroutineScope,    private val accessChecker: NotificationListenerAccess = NotificationListenerAccessChecker(context, logManager),
    private val sessionSelector: MediaSessionSelector = MediaSessionSelector()
) {
    /**
     * Both services are fetched once, at construction; if getSystemService returned null, the
     * non-null cast would throw here.
     */
    private val mediaSessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * when is used as a value with no else branch, so it must cover every VoiceCommand subtype; a
     * new subtype needs a branch here.
     */
    suspend fun execute(command: VoiceCommand): MediaExecutionResult {
        logManager?.voice("Executing command: $command")
        val result = when (command) {
            is VoiceCommand.PlaySearch -> executePlaySearch(command)
            is VoiceCommand.PlayPlaylist -> executePlayPlaylist(command)
            is VoiceCommand.Navigate -> executeNavigate(command)
            is VoiceCommand.Call -> executeCall(command)
            is VoiceCommand.Play,
            is VoiceCommand.Pause,
            is VoiceCommand.Next,
            is VoiceCommand.Previous,
            is VoiceCommand.Resume -> executeTransportCommand(command)
            is VoiceCommand.Unknown -> MediaExecutionResult.Failure(createDetails(command, ExecutionMechanism.NONE, successLevel = SuccessLevel.FAILED, message = "Unknown command"))
        }
        
        // After execution, if result is IntentStarted, optionally return to Home
        if (result is MediaExecutionResult.IntentStarted) {
            // firstOrNull reads the setting once rather than collecting it; an empty flow gives
            // null, which is treated like false.
            val autoReturnHome = settingsRepository.voiceAutoReturnHome.firstOrNull()
            if (autoReturnHome == true) {
                logManager?.voice("Playback started via Intent, scheduling return to home in 3s")
                // The delay runs in applicationScope, so execute returns its result at once
                // instead of waiting 3 seconds. Only IntentStarted results schedule this,
                // including the launcher fallback in tryStartIntent; session commands and key
                // events never do.
                applicationScope.launch {
                    delay(3000)
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    // NEW_TASK is needed because the context here is not necessarily an Activity.
                    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(startMain)
                }
            }
        }
        
        return result
    }

    /**
     * Uses the same play-from-search action as executePlaySearch, but sends command.name as the
     * query and sets the focus to the playlist content type.
     */
    private suspend fun executePlayPlaylist(command: VoiceCommand.PlayPlaylist): MediaExecutionResult {
        val packageName = "com.google.android.apps.youtube.music"
        if (!isAppInstalled(packageName)) {
            return MediaExecutionResult.TargetAppNotInstalled(
                createDetails(command, ExecutionMechanism.INTENT, packageName, successLevel = SuccessLevel.FAILED, message = "YouTube Music not installed")
            )
        }

        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).apply {
            setPackage(packageName)
            putExtra(SearchManager.QUERY, command.name)
            putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        return tryStartIntent(intent, command, packageName)
    }

    /**
     * There are three outcomes. If the intent resolves, it is started. Otherwise the target app's
     * launcher activity is opened, and this still counts as IntentStarted. If neither works, the
     * result is Failure. Any exception thrown while starting, such as a SecurityException, becomes
     * a Failure whose message holds the exception text.
     */
    private fun tryStartIntent(intent: Intent, command: VoiceCommand, targetPackage: String): MediaExecutionResult {
        return try {
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                MediaExecutionResult.IntentStarted(
                    createDetails(command, ExecutionMechanism.INTENT, targetPackage, successLevel = SuccessLevel.INTENT_STARTED, message = "Intent started")
                )
            } else {
                // Fallback to getLaunchIntentForPackage
                val launchIntent = context.packageManager.getLaunchIntentForPackage(targetPackage)
                // getLaunchIntentForPackage gives null when the package has no launcher activity
                // or is not installed.
                if (launchIntent != null) {
                    context.startActivity(launchIntent)
                    MediaExecutionResult.IntentStarted(
                        createDetails(command, ExecutionMechanism.INTENT, targetPackage, successLevel = SuccessLevel.INTENT_STARTED, message = "Opened app as fallback")
                    )
                } else {
                    MediaExecutionResult.Failure(
                        createDetails(command, ExecutionMechanism.INTENT, targetPackage, successLevel = SuccessLevel.FAILED, message = "Could not start app")
                    )
                }
            }
        } catch (e: Exception) {
            MediaExecutionResult.Failure(
                createDetails(command, ExecutionMechanism.INTENT, targetPackage, successLevel = SuccessLevel.FAILED, message = "Error: ${e.message}")
            )
        }
    }

    /**
     * The installed check comes first, so a missing app gives TargetAppNotInstalled rather than
     * the generic Failure from tryStartIntent.
     */
    private suspend fun executePlaySearch(command: VoiceCommand.PlaySearch): MediaExecutionResult {
        val packageName = "com.google.android.apps.youtube.music"
        if (!isAppInstalled(packageName)) {
            val details = createDetails(command, ExecutionMechanism.INTENT, packageName, successLevel = SuccessLevel.FAILED, message = "YouTube Music not installed")
            logManager?.voice("YouTube Music not installed", "WARN")
            return MediaExecutionResult.TargetAppNotInstalled(details)
        }

        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).apply {
            setPackage(packageName)
            // The query goes out both as the search query and as the media title, and the focus is
            // left as a wildcard item type, so the player decides what kind of media matches.
            putExtra(SearchManager.QUERY, command.query)
            putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
            putExtra(MediaStore.EXTRA_MEDIA_TITLE, command.query)
            putExtra("android.intent.extra.allow_quick_resell", true)
            // The referrer names this app's package as the sender of the intent.
            putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://ch.renridex.drivehub"))
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        logManager?.voice("Sending PlayFromSearch Intent for: ${command.query}")
        return tryStartIntent(intent, command, packageName)
    }

    private suspend fun executeNavigate(command: VoiceCommand.Navigate): MediaExecutionResult {
        // The destination is matched without regard to case, so "Home" or "WORK" picks the stored
        // address. Any other text is used as the address itself.
        val address = when (command.destination.lowercase()) {
            "home" -> settingsRepository.homeAddress.firstOrNull()
            "work" -> settingsRepository.workAddress.firstOrNull()
            else -> command.destination // Direct address
        }

        logManager?.voice("Navigation request to: ${command.destination} (resolved address: $address)")

        // null covers a setting that was never stored, and blank covers one stored as empty; both
        // end here with no target package in the details.
        if (address.isNullOrBlank()) {
            logManager?.voice("Navigation failed: Address for ${command.destination} not configured", "ERROR")
            return MediaExecutionResult.Failure(
                createDetails(command, ExecutionMechanism.INTENT, successLevel = SuccessLevel.FAILED, message = "Address not set")
            )
        }

        // Uri.encode escapes spaces and punctuation, so "Main St 1" becomes q=Main%20St%201.
        val gmmIntentUri = Uri.parse("google.navigation:q=${Uri.encode(address)}")
        val intent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
            setPackage("com.google.android.apps.maps")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        logManager?.voice("Starting Google Maps navigation intent")
        // If Maps cannot handle the URI, tryStartIntent opens Maps without a destination and still
        // reports IntentStarted.
        return tryStartIntent(intent, command, "com.google.android.apps.maps")
    }

    /**
     * No package is set on the intent, so any app that handles tel: can resolve it. The dialer
     * package name is used only for the launcher fallback and in the details.
     */
    private fun executeCall(command: VoiceCommand.Call): MediaExecutionResult {
        val uri = Uri.parse("tel:${Uri.encode(command.name)}")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return tryStartIntent(intent, command, "com.android.dialer")
    }

    private suspend fun executeTransportCommand(command: VoiceCommand): MediaExecutionResult {
        // Access is checked first, because getActiveSessions only works when this app's
        // notification listener is enabled.
        if (!accessChecker.isEnabled()) {
            val details = createDetails(command, ExecutionMechanism.NONE, notificationAccess = false, successLevel = SuccessLevel.FAILED, message = "Notification access required")
            logManager?.voice("Notification access required for MediaSession control", "ERROR")
            return MediaExecutionResult.NotificationAccessRequired(details)
        }

        val componentName = ComponentName(context, DriveHubNotificationListenerService::class.java)
        // A SecurityException gives null, which becomes an empty proxy list below. The call then
        // goes on to the selector as if no sessions existed.
        val controllers = try {
            mediaSessionManager.getActiveSessions(componentName)
        } catch (e: SecurityException) {
            logManager?.voice("SecurityException getting active sessions: ${e.message}", "ERROR")
            null
        }

        // Wrap controllers into session proxies
        val proxies = controllers?.map { AndroidMediaSessionProxy(it) } ?: emptyList()

        // Use selector to pick best session
        val preferredPackage = settingsRepository.preferredMediaPlayer.firstOrNull()
        // Both package hints go to the selector. lastSuccessfulPackage is written by
        // saveLastSuccessful after each session command that succeeds, so a player that handled a
        // command before can be favoured next time.
        val lastSuccessfulPackage = settingsRepository.lastSuccessfulVoiceMediaPackage.firstOrNull()
        val selection = sessionSelector.selectBestSession(proxies, command, preferredPackage, lastSuccessfulPackage)

        val activeSession = selection.selectedSession
        
        // If no session is selected, a media key event is sent instead, and the number of sessions
        // found is recorded.
        return if (activeSession != null) {
            tryCommandOnSession(command, activeSession, proxies.size)
        } else {
            // Fallback to direct Key Event
            dispatchMediaKey(command, proxies.size)
        }
    }

    private suspend fun tryCommandOnSession(command: VoiceCommand, session: MediaSessionProxy, sessionCount: Int): MediaExecutionResult {
        // The supported-actions mask is read before the command is sent and stored in the details.
        val supportedActions = session.supportedActions
        isActionReportedSupported(session, command)

        return try {
            when (command) {
                is VoiceCommand.Play -> session.play()
                is VoiceCommand.Pause -> session.pause()
                is VoiceCommand.Next -> session.skipToNext()
                is VoiceCommand.Previous -> session.skipToPrevious()
                is VoiceCommand.Resume -> session.play()
                else -> {}
            }
            // A session with no package name still counts as a success but is not remembered.
            session.packageName?.let { saveLastSuccessful(it) }
            // REQUEST_SENT means only that the TransportControls call returned without throwing;
            // it does not confirm that playback changed.
            val details = createDetails(
                command, ExecutionMechanism.TRANSPORT_CONTROLS, 
                selectedSession = session.packageName,
                sessionCount = sessionCount,
                playbackState = session.playbackState,
                supportedActions = supportedActions,
                successLevel = SuccessLevel.REQUEST_SENT, 
                message = "Command sent via TransportControls"
            )
            logManager?.voice("Sent $command to ${session.packageName}")
            MediaExecutionResult.CommandSent(details)
        } catch (e: Exception) {
            // If the session call throws, a media key event is sent instead, and the details are
            // marked as a fallback.
            logManager?.voice("Error calling TransportControls on ${session.packageName}: ${e.message}", "WARN")
            // Fall back to a media key event
            dispatchMediaKey(command, sessionCount, isFallback = true)
        }
    }

    private fun isActionReportedSupported(session: MediaSessionProxy, command: VoiceCommand): Boolean {
        // Tests single bits of the PlaybackState action mask. Resume accepts either PLAY or PAUSE,
        // so a mask with only ACTION_PAUSE gives false for Play but true for Resume. A null mask
        // gives false.
        val actions = session.supportedActions ?: return false
        return when (command) {
            is VoiceCommand.Play -> (actions and android.media.session.PlaybackState.ACTION_PLAY) != 0L
            is VoiceCommand.Pause -> (actions and android.media.session.PlaybackState.ACTION_PAUSE) != 0L
            is VoiceCommand.Next -> (actions and android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT) != 0L
            is VoiceCommand.Previous -> (actions and android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L
            is VoiceCommand.Resume -> (actions and android.media.session.PlaybackState.ACTION_PLAY) != 0L || (actions and android.media.session.PlaybackState.ACTION_PAUSE) != 0L
            else -> false
        }
    }

    private fun dispatchMediaKey(command: VoiceCommand, sessionCount: Int, isFallback: Boolean = false): MediaExecutionResult {
        // Play and Resume both map to KEYCODE_MEDIA_PLAY. Commands that are not transport commands
        // return Failure early, before any event is sent.
        val keyCode = when (command) {
            is VoiceCommand.Play, is VoiceCommand.Resume -> KeyEvent.KEYCODE_MEDIA_PLAY
            is VoiceCommand.Pause -> KeyEvent.KEYCODE_MEDIA_PAUSE
            is VoiceCommand.Next -> KeyEvent.KEYCODE_MEDIA_NEXT
            is VoiceCommand.Previous -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            else -> return MediaExecutionResult.Failure(
                createDetails(command, ExecutionMechanism.NONE, successLevel = SuccessLevel.FAILED, message = "No key for command")
            )
        }

        val eventDown = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val eventUp = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        // Down followed by up makes one full key press; sending only the down event could leave
        // the press unfinished for the receiver.
        audioManager.dispatchMediaKeyEvent(eventDown)
        audioManager.dispatchMediaKeyEvent(eventUp)

        // EVENT_DISPATCHED records only that the events were handed to AudioManager; whether any
        // player reacted is not known here.
        val details = createDetails(
            command, ExecutionMechanism.MEDIA_KEY, sessionCount = sessionCount, successLevel = SuccessLevel.EVENT_DISPATCHED, 
            message = "Media key event dispatched: $keyCode", isFallback = isFallback
        )
        logManager?.voice("Dispatched MediaKey $keyCode (fallback=$isFallback)")
        return MediaExecutionResult.MediaKeyDispatched(details)
    }

    /**
     * Collects the outcome of a call into MediaExecutionDetails. Unless a caller passes other
     * values, notification access is recorded as granted and the session count as 0. The timestamp
     * is taken when the details are built, not when the command started.
     */
    private fun createDetails(
        command: VoiceCommand,
        mechanism: ExecutionMechanism,
        targetPackage: String? = null,
        selectedSession: String? = null,
        notificationAccess: Boolean = true,
        sessionCount: Int = 0,
        playbackState: Int? = null,
        supportedActions: Long? = null,
        isFallback: Boolean = false,
        successLevel: SuccessLevel,
        message: String,
        exceptionType: String? = null
    ) = MediaExecutionDetails(
        command = command,
        executionMechanism = mechanism,
        targetPackage = targetPackage,
        selectedSessionPackage = selectedSession,
        notificationAccessGranted = notificationAccess,
        mediaSessionCount = sessionCount,
        playbackState = playbackState,
        supportedActions = supportedActions,
        fallbackUsed = isFallback,
        successLevel = successLevel,
        message = message,
        exceptionType = exceptionType,
        timestamp = System.currentTimeMillis()
    )

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws for a package it cannot find, and any exception here is
            // treated as not installed.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun saveLastSuccessful(packageName: String) {
        // The write runs on the IO dispatcher without waiting, so tryCommandOnSession returns at
        // once. A failed write is not reported back to the caller.
        applicationScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            settingsRepository.setLastSuccessfulVoiceMediaPackage(packageName)
        }
    }
}
