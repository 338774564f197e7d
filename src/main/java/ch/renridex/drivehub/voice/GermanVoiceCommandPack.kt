/*
 * Turns a spoken German utterance into a VoiceCommand with a MatchQuality, using the same check
 * order as the English pack. It tries whole-phrase lookups, then home and work destinations, then
 * navigate, call, playlist and play prefixes, and the first hit returns. The fixed destination
 * phrases produce the English arguments "home" and "work". Whole-phrase hits get EXACT_COMMAND,
 * prefix hits get PLAY_SEARCH_WITH_PREFIX, and blank or unmatched input gives null.
 */
package ch.renridex.drivehub.voice

/**
 * German command pack supporting both exact commands and prefixed search commands
 */
class GermanVoiceCommandPack : VoiceCommandPack {
    
    override val languageTag = "de"
    
    /**
     * Keys are whole lowercase utterances, and the input goes through lowercase() first, so
     * "Nächster" from the recognizer still finds "nächster".
     */
    private val exactMatches = mapOf(
        // Transport controls
        "pause" to VoiceCommand.Pause,
        "stopp" to VoiceCommand.Pause,
        "stop" to VoiceCommand.Pause,
        "weiter" to VoiceCommand.Next,
        "nächster" to VoiceCommand.Next,
        "nächster song" to VoiceCommand.Next,
        "nächstes lied" to VoiceCommand.Next,
        "nächste" to VoiceCommand.Next,
        "zurück" to VoiceCommand.Previous,
        "vorheriger" to VoiceCommand.Previous,
        "vorheriges lied" to VoiceCommand.Previous,
        "fortsetzen" to VoiceCommand.Resume,
        "wiedergabe" to VoiceCommand.Resume
    )
    
    // Longer prefixes come first so they are not shadowed by shorter ones
    private val playPrefixes = listOf(
        "spiele von",
        "spiel von",
        "spiel",
        "spiele",
        "suche"
    )
    
    private val playlistPrefixes = listOf(
        "playlist",
        "liste",
        "meine playlist",
        "meine liste"
    )
    
    private val navigatePrefixes = listOf(
        "navigiere nach",
        "navigiere zu",
        "fahre nach",
        "fahre zu",
        "bring mich nach",
        "bring mich zu"
    )
    
    private val callPrefixes = listOf(
        "rufe an",
        "ruf an",
        "anrufen"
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
            "navigiere nach hause", "fahre heim", "bring mich heim" -> 
                return CommandMatch(VoiceCommand.Navigate("home"), MatchQuality.EXACT_COMMAND)
            "navigiere zur arbeit", "fahre zur arbeit" -> 
                return CommandMatch(VoiceCommand.Navigate("work"), MatchQuality.EXACT_COMMAND)
        }
        
        // Check navigate prefixes
        for (prefix in navigatePrefixes) {
            // Without the earlier when, "navigiere nach hause" would match "navigiere nach " here
            // and give Navigate("hause"). "fahre zur arbeit" would match nothing here, because
            // "fahre zu " needs a space right after "zu".
            if (lowercaseText.startsWith("$prefix ")) {
                val query = lowercaseText.removePrefix("$prefix ").trim()
                if (query.isNotEmpty()) {
                    return CommandMatch(VoiceCommand.Navigate(query), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // Check call prefixes
        for (prefix in callPrefixes) {
            // The contact name is whatever follows the verb phrase, so "rufe an mama" gives
            // Call("mama"). "mama anrufen" does not start with "anrufen " and ends as null.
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
            // Only the "spiel " form enters this branch. "spiele meine playlist x" skips it,
            // matches no playlist prefix, and ends as PlaySearch("meine playlist x") below. For
            // "spiel meine playlist workout mix", the first prefix "playlist" is found and the
            // part after " playlist " becomes the name.
            if (lowercaseText.startsWith("spiel ") && lowercaseText.contains(" $prefix ")) {
                // Handle "spiel meine playlist workout mix"
                val parts = lowercaseText.split(" $prefix ")
                if (parts.size > 1) {
                    val playlistName = parts[1].trim()
                    return CommandMatch(VoiceCommand.PlayPlaylist(playlistName), MatchQuality.PLAY_SEARCH_WITH_PREFIX)
                }
            }
        }
        
        // Check general play prefixes
        for (prefix in playPrefixes) {
            // The trailing space keeps "spiel " from matching "spiele jazz", so that input reaches
            // "spiele" and yields PlaySearch("jazz"). Because "spiele von" precedes "spiele",
            // "spiele von abba" yields "abba" rather than "von abba".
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
