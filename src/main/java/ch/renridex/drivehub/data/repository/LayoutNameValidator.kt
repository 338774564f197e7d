package ch.renridex.drivehub.data.repository

/**
 * Central sanitization for layout names, removing control characters and
 * limiting the name length.
 */
internal object LayoutNameValidator {

    /** Maximum sanitized name length. */
    private const val MAX_LENGTH = 100

    /**
     * Removes control characters, truncates to [MAX_LENGTH], trims whitespace.
     * Returns "default" when the sanitized result is blank.
     */
    fun sanitize(name: String): String {
        // Truncating before trimming can leave fewer than 100 characters: one leading space plus
        // 120 letters yields 99.
        val cleaned = name
            .filterNot { it.isISOControl() }
            .take(MAX_LENGTH)
            .trim()
        return cleaned.ifBlank { "default" }
    }
}
