package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.voice.VoiceCommand

/**
 * Simulates a voice intent for manual testing.
 */
internal suspend fun SettingsViewModel.debugVoiceIntent(type: String, query: String) {
    // Any unrecognised type, including an empty string, falls back to PlaySearch with the same
    // query.
    val command: VoiceCommand = when (type) {
        "YT_PLAY" -> VoiceCommand.PlaySearch(query)
        "YT_PLAYLIST" -> VoiceCommand.PlayPlaylist(query)
        "MAPS" -> VoiceCommand.Navigate(query)
        "CALL" -> VoiceCommand.Call(query)
        else -> VoiceCommand.PlaySearch(query)
    }
    container.mediaCommandExecutor.execute(command)
}
