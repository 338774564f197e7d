/*
 * Closed set of transcription outcomes: candidates with locale and engine, an error code and
 * message with engine, or cancellation.
 */
package ch.renridex.drivehub.voice

sealed class SpeechTranscriptionResult {
    data class Success(
        val candidates: List<TranscriptionCandidate>,
        val locale: String,
        val engine: String
    ) : SpeechTranscriptionResult()
    
    data class Error(
        val errorCode: Int,
        val message: String,
        val engine: String
    ) : SpeechTranscriptionResult()
    
    object Cancelled : SpeechTranscriptionResult()
}
