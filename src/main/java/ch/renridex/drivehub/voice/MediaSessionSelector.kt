/*
 * Picks one media session to receive a voice command by walking a fixed priority ladder: playing,
 * then buffering or connecting, then the last package that succeeded, then the preferred package,
 * then a session whose advertised actions cover the command, then one with no known playback
 * state, and finally the first session in the list. Inside the playing and buffering tiers,
 * selectFromSublist breaks ties by last-successful package, then preferred package, then list
 * order. Every non-empty input ends in createResult, which marks the chosen session and lists the
 * others as alternatives.
 */
package ch.renridex.drivehub.voice

import android.media.session.PlaybackState

class MediaSessionSelector {

    fun selectBestSession(
        sessions: List<MediaSessionProxy>,
        command: VoiceCommand,
        preferredPackage: String?,
        lastSuccessfulPackage: String?
    ): MediaSessionSelectionResult {
        if (sessions.isEmpty()) {
            // Empty input is the only path with a null selection, and the only one whose fifth
            // argument is false.
            return MediaSessionSelectionResult(null, "No active sessions found", emptyList(), emptyList(), false, false)
        }

        // 1. Play state is playing
        val playingSessions = sessions.filter { it.playbackState == PlaybackState.STATE_PLAYING }
        if (playingSessions.isNotEmpty()) {
            return createResult(selectFromSublist(playingSessions, command, preferredPackage, lastSuccessfulPackage), "Session is currently playing", sessions)
        }

        // 2. Buffering / connecting
        val bufferingSessions = sessions.filter { it.playbackState == PlaybackState.STATE_BUFFERING || it.playbackState == PlaybackState.STATE_CONNECTING }
        if (bufferingSessions.isNotEmpty()) {
            return createResult(selectFromSublist(bufferingSessions, command, preferredPackage, lastSuccessfulPackage), "Session is buffering/connecting", sessions)
        }

        // 3. Last successful package
        if (lastSuccessfulPackage != null) {
            // Outside the playing and buffering tiers, the last successful package outranks the
            // preferred one. For example, paused A (last success) and paused B (preferred) gives
            // A.
            val lastSuccessful = sessions.find { it.packageName == lastSuccessfulPackage }
            if (lastSuccessful != null) {
                return createResult(lastSuccessful, "Last successful package", sessions)
            }
        }

        // 4. Preferred package
        if (preferredPackage != null) {
            val preferred = sessions.find { it.packageName == preferredPackage }
            if (preferred != null) {
                return createResult(preferred, "Preferred package", sessions)
            }
        }

        // 5. Session supports action
        val supportingSessions = sessions.filter { isActionSupported(it, command) }
        // isActionSupported treats a null action mask as supported. So tier 6 only ever sees
        // sessions whose reported masks lack the command's bit.
        if (supportingSessions.isNotEmpty()) {
            return createResult(supportingSessions.first(), "Action supported by session", sessions)
        }

        // 6. Unknown playback state
        val unknownState = sessions.filter { it.playbackState == null || it.playbackState == PlaybackState.STATE_NONE }
        if (unknownState.isNotEmpty()) {
            return createResult(unknownState.first(), "Session with unknown playback state", sessions)
        }

        // Fallback
        return createResult(sessions.first(), "First available session (tie-breaker)", sessions)
    }

    private fun selectFromSublist(
        sublist: List<MediaSessionProxy>,
        command: VoiceCommand,
        preferredPackage: String?,
        lastSuccessfulPackage: String?
    ): MediaSessionProxy {
        // Callers pass only non-empty sublists, so first() cannot throw here. The null guards stop
        // an absent package name from matching anything.
        return sublist.find { lastSuccessfulPackage != null && it.packageName == lastSuccessfulPackage }
            ?: sublist.find { preferredPackage != null && it.packageName == preferredPackage }
            ?: sublist.first()
    }

    private fun createResult(
        selected: MediaSessionProxy,
        reason: String,
        all: List<MediaSessionProxy>
    ): MediaSessionSelectionResult {
        // Alternatives are found with equality, so any entry equal to the selected one is dropped
        // from them too.
        return MediaSessionSelectionResult(
            selected,
            reason,
            listOf(selected),
            all.filter { it != selected },
            true,
            false
        )
    }

    private fun isActionSupported(session: MediaSessionProxy, command: VoiceCommand): Boolean {
        // Resume passes if either PLAY or PAUSE is set. For example, a mask with only ACTION_PAUSE
        // counts as supported. Commands not listed here are never supported.
        val actions = session.supportedActions ?: return true // Assume true if null (unknown)
        return when (command) {
            is VoiceCommand.Play -> (actions and PlaybackState.ACTION_PLAY) != 0L
            is VoiceCommand.Pause -> (actions and PlaybackState.ACTION_PAUSE) != 0L
            is VoiceCommand.Next -> (actions and PlaybackState.ACTION_SKIP_TO_NEXT) != 0L
            is VoiceCommand.Previous -> (actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L
            is VoiceCommand.Resume -> (actions and (PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)) != 0L
            else -> false
        }
    }
}
