/*
 * Pairs a matched voice command with the quality of that match.
 */
package ch.renridex.drivehub.voice

data class CommandMatch(
    val command: VoiceCommand,
    val quality: MatchQuality
)
