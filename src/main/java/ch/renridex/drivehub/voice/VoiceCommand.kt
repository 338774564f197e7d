/*
 * Closed set of commands a phrase can map to; argument-free actions are singletons, and the other
 * variants carry one string argument.
 */
package ch.renridex.drivehub.voice

/** A command produced after recognition. */
sealed class VoiceCommand {
    object Play : VoiceCommand()
    data class PlaySearch(val query: String) : VoiceCommand()
    data class PlayPlaylist(val name: String) : VoiceCommand()
    object Pause : VoiceCommand()
    object Resume : VoiceCommand()
    object Next : VoiceCommand()
    object Previous : VoiceCommand()
    data class Navigate(val destination: String) : VoiceCommand()
    data class Call(val name: String) : VoiceCommand()
    /**
     * Returned by VoiceIntentParser.parse for null or blank input.
     */
    object Unknown : VoiceCommand()
}
