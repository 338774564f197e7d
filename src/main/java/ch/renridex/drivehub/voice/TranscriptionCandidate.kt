package ch.renridex.drivehub.voice

/** A recognizer hypothesis with its confidence. */
data class TranscriptionCandidate(
    val text: String,
    val confidence: Float,
)
