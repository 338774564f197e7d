/*
 * Parsed voice command with match quality, source text, language tags, confidence, attempt number,
 * recognizer source and optional suppression reason.
 */
package ch.renridex.drivehub.voice

data class ParserResult(
    val command: VoiceCommand,
    val quality: MatchQuality,
    val originalText: String,
    val recognizedLanguageTag: String,
    val matchedCommandLanguage: String? = null,
    val confidence: Float = 1.0f,
    val recognitionAttempt: Int = 1,
    val recognitionSource: String = "AndroidSpeechRecognizer",
    val executionSuppressedReason: String? = null
)
