package ch.renridex.drivehub.voice

/**
 * Quality levels of command matching
 */
enum class MatchQuality {
    /**
     * The packs here return only EXACT_COMMAND or PLAY_SEARCH_WITH_PREFIX; unmatched text gives
     * null.
     */
    EXACT_COMMAND,           // Exact command match
    STRONG_COMMAND,          // Strong command-like match
    PLAY_SEARCH_WITH_PREFIX, // Command with prefix and argument
    AMBIGUOUS_SEARCH,        // Ambiguous search request
    UNKNOWN                  // No match found
}
