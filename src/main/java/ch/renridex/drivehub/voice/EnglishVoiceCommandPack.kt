/*
 * Turns a spoken English utterance into a VoiceCommand with a MatchQuality. It first lowercases
 * and trims the text, then tries checks in a fixed order: whole-phrase lookups, the home and work
 * destinations, then navigate, call, playlist and play prefixes. The first check that hits
 * returns, so a phrase that fits several groups goes to the earliest one; "call back" becomes
 * Call("back") before any play rule is tried. Whole-phrase hits get EXACT_COMMAND and prefix hits
 * get PLAY_SEARCH_WITH_PREFIX; blank or unmatched input yields null.
 */
package ch.renridex.drivehub.voice

/**
 * English command pack supporting both exact commands and prefixed search commands
 */
class EnglishVoiceCommandPack : VoiceCommandPack {
    
    override val languageTag = "en"
    
    /**
     * Keys must be lowercase and match the whole trimmed utterance: bare "play" maps to Play here,
     * while "play jazz" misses and goes on to the play prefixes.
     */
    private val exactMatches = mapOf(
        // Transport controls
        "pause" to VoiceCommand.Pause,
        "stop" to VoiceCommand.Pause,
        "next" to VoiceCommand.Next,
        "next song" to VoiceCommand.Next,
        "previous" to VoiceCommand.Previous,
        "previous song" to VoiceCommand.Previous,
        "back" to VoiceCommand.Previous,
        "resume" to VoiceCommand.Resume,
        "continue" to VoiceCommand.Resume,
        "play" to VoiceCommand.Play
    )
    
    // Longer prefixes come first so they are not shadowed by shorter ones
    private val playPrefixes = listOf(
        "play",
        "search for",
        "search"
    )
    
    private val playlistPrefixes = listOf(
        "playlist",
        "my playlist",
        "list",
        "my list"
    )
    
    private val navigatePrefixes = listOf(
        "navigate to",
        "drive to",
        "take me to",
        "go to"
    )
    
    private val callPrefixes = listOf(
        "call",
        "dial",
        "phone"
    )
    
    override fun match(text: String): CommandMatch? {
        val lowercaseText = text.lowercase().trim()
        
        if (lowercaseText.isEmpty()) return null
        
        // Check exact matches first
        exactMatches[lowercaseText]?.let { command ->
            return CommandMatch(command, MatchQuality.EXACT_COMMAND)
        }
        
        // Check special navigation cases
        when (lowercaseText) {
            "take me home", "navigate home", "drive home" -> 
                return CommandMatch(VoiceCommand.Navigate("home"), MatchQuality.EXACT_COMMAND)
            "navigate to work", "drive to work" -> 
                return CommandMatch(VoiceCommand.Navigate("work"), MatchQuality.EXACT_COMMAND)
        }
        
        // Check navigate prefixes
        for (prefix in navigatePrefixes) {
            // The trailing space makes each prefix match only as whole words, so "go tomorrow"
            // does not start with "go to ". "navigate to work" would also fit here with the same
            // Navigate("work"), but the earlier when returns it as EXACT_COMMAND; "take me home"
            // fits none of these prefixes.
            if (lowercaseText.startsWith("$prefix ")) {
                val query = lowercaseText.removePrefix("$prefix ").trim()
                if (query.isNotEmpty()) {
                    return CommandMatch(VoiceCommand.Navigate(query), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // Check call prefixes
        for (prefix in callPrefixes) {
            if (lowercaseText.startsWith("$prefix ")) {
                val contactName = lowercaseText.removePrefix("$prefix ").trim()
                if (contactName.isNotEmpty()) {
                    return CommandMatch(VoiceCommand.Call(contactName), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // Check playlist prefixes
        for (prefix in playlistPrefixes) {
            if (lowercaseText.startsWith("$prefix ")) {
                val playlistName = lowercaseText.removePrefix("$prefix ").trim()
                if (playlistName.isNotEmpty()) {
                    return CommandMatch(VoiceCommand.PlayPlaylist(playlistName), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
            // Only utterances starting with "play " reach this branch, and the first listed prefix
            // found inside wins. For example, "play my playlist workout mix" contains " playlist "
            // on the first pass, splits into ["play my", "workout mix"] and yields
            // PlayPlaylist("workout mix").
            if (lowercaseText.startsWith("play ") && lowercaseText.contains(" $prefix ")) {
                // Handle "play my playlist workout mix"
                val parts = lowercaseText.split(" $prefix ")
                if (parts.size > 1) {
                    // Only the text between the first and second separator is kept, so "play list
                    // a list b" splits into three parts and yields "a".
                    val playlistName = parts[1].trim()
                    return CommandMatch(VoiceCommand.PlayPlaylist(playlistName), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // Check general play prefixes
        for (prefix in playPrefixes) {
            // Because "search for" is tried before "search", "search for jazz" yields
            // PlaySearch("jazz") rather than "for jazz".
            if (lowercaseText.startsWith("$prefix ")) {
                val query = lowercaseText.removePrefix("$prefix ").trim()
                if (query.isNotEmpty()) {
                    return CommandMatch(VoiceCommand.PlaySearch(query), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // No match found
        return null
    }
}
