/*
 * Turns recognized text into a ParserResult: blank input yields Unknown, otherwise packs are tried
 * with locale-matching ones first, the first non-null match wins, and an ambiguous search for the
 * whole phrase is the fallback.
 */
package ch.renridex.drivehub.voice

/**
 * Parses recognized text into a [VoiceCommand], falling back to a search
 * when no language pack matches.
 */
class VoiceIntentParser(
    private val languagePacks: List<VoiceCommandPack> = listOf(
        GermanVoiceCommandPack(),
        EnglishVoiceCommandPack(),
    ),
) {
    fun parse(
        text: String?,
        confidence: Float = 1.0f,
        recognizerLocale: String,
        attempt: Int = 1,
    ): ParserResult {
        // Null and padded whitespace both reduce to a trimmed phrase, so originalText never
        // carries surrounding spaces.
        val phrase = text?.trim().orEmpty()
        if (phrase.isBlank()) {
            return ParserResult(
                command = VoiceCommand.Unknown,
                quality = MatchQuality.UNKNOWN,
                originalText = "",
                recognizedLanguageTag = recognizerLocale,
                confidence = confidence,
                recognitionAttempt = attempt,
            )
        }

        // Try packs whose language matches the recognizer locale first, then the rest.
        val ordered = languagePacks.sortedByDescending { pack ->
            recognizerLocale.startsWith(pack.languageTag, ignoreCase = true)
        }
        // The sort is stable, so for locale "de-CH" a pack tagged "de" moves first while the
        // others keep their given order.
        for (pack in ordered) {
            val match = pack.match(phrase) ?: continue
            return ParserResult(
                command = match.command,
                quality = match.quality,
                originalText = phrase,
                recognizedLanguageTag = recognizerLocale,
                matchedCommandLanguage = pack.languageTag,
                confidence = confidence,
                recognitionAttempt = attempt,
            )
        }

        // No pack matched, so the phrase becomes a search and matchedCommandLanguage keeps its
        // default.
        return ParserResult(
            command = VoiceCommand.PlaySearch(phrase),
            quality = MatchQuality.AMBIGUOUS_SEARCH,
            originalText = phrase,
            recognizedLanguageTag = recognizerLocale,
            confidence = confidence,
            recognitionAttempt = attempt,
        )
    }
}
