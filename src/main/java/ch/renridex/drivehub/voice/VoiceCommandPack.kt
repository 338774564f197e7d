/*
 * One language's matcher; a null result sends VoiceIntentParser on to the next pack.
 */
package ch.renridex.drivehub.voice

/** Language-specific intent patterns. */
interface VoiceCommandPack {
    val languageTag: String

    fun match(text: String): CommandMatch?
}
