/*
 * Contract for a named speech engine that transcribes for a locale and can be stopped or
 * destroyed.
 */
package ch.renridex.drivehub.voice

interface SpeechTranscriptionEngine {
    val name: String
    suspend fun transcribe(locale: String): SpeechTranscriptionResult
    fun stop()
    fun destroy()
}
