/*
 * Models each possible outcome of running a media command as a sealed set of data classes, each
 * carrying a MediaExecutionDetails, so callers can branch exhaustively with when and still read
 * the shared details.
 */
package ch.renridex.drivehub.voice

sealed class MediaExecutionResult {
    /**
     * Declared abstract so every outcome exposes details without a cast to a subtype.
     */
    abstract val details: MediaExecutionDetails

    data class CommandSent(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class MediaKeyDispatched(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class IntentStarted(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class NoActiveSession(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class UnsupportedAction(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class Failure(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class TargetAppNotInstalled(override val details: MediaExecutionDetails) : MediaExecutionResult()
    data class NotificationAccessRequired(override val details: MediaExecutionDetails) : MediaExecutionResult()
}
