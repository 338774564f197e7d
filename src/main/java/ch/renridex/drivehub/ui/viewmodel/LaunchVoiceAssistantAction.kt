/*
 * Starts a voice assistant from a mode name and falls back to settings when the name is unparsable
 * or AUTO_TRY_ALL.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.system.VoiceStartMode
import kotlinx.coroutines.flow.first

private class LaunchVoiceAssistantAction(
    private val modeStr: String,
    private val viewModel: LauncherViewModel
) {
    suspend fun execute() {
        val mode = try {
            VoiceStartMode.valueOf(modeStr)
        } catch (_: Exception) {
            null
        }

        val useInternal = viewModel.settingsRepository.useInternalVoice.first()
        // Internal voice handles only a null or AUTO_TRY_ALL mode. An explicit mode goes to the
        // external assistant even when internal voice is on.
        if (useInternal && (mode == null || mode == VoiceStartMode.AUTO_TRY_ALL)) {
            viewModel.executeActions(listOf(Action.StartVoiceControl))
        } else if (mode != null && mode != VoiceStartMode.AUTO_TRY_ALL) {
            viewModel.voiceCommandManager.requestExternalVoice(mode)
        } else {
            // This branch runs when internal voice is off and the mode is null or AUTO_TRY_ALL. An
            // unparsable stored mode becomes AUTO_TRY_ALL.
            val defaultMode = viewModel.settingsRepository.externalVoiceMode.first()
            val finalMode = try {
                VoiceStartMode.valueOf(defaultMode)
            } catch (_: Exception) {
                VoiceStartMode.AUTO_TRY_ALL
            }
            viewModel.voiceCommandManager.requestExternalVoice(finalMode)
        }
    }
}
