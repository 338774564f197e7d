package ch.renridex.drivehub.ui.viewmodel

import android.content.Intent

import ch.renridex.drivehub.domain.Action

import kotlinx.coroutines.flow.firstOrNull

/**
 * Actions run one at a time in list order.
 */
suspend fun LauncherViewModel.executeActions(actions: List<Action>) {
    actions.forEach { action ->
        when (action) {
            is Action.SwitchPage -> {
                // Targets are matched by title: the first match wins, and no match skips the
                // action.
                uiState.value.elements.find { it.title == action.targetElementTitle }?.let { element ->
                    setActivePage(element.id, action.pageIndex)
                }
            }
            is Action.SwitchLayout -> {
                repository.switchActiveLayoutByName(action.layoutName)
                settingsRepository.setActiveLayoutName(action.layoutName)
            }
            is Action.SwitchMediaSource -> {
                action.package_name?.let { setPreferredMediaPlayer(it) }
                setMediaSource(action.sourceId)
            }
            is Action.UpdateElement -> {
                // A null field in the action keeps the element's current value.
                uiState.value.elements.find { it.title == action.targetElementTitle }?.let { element ->
                    val updated = element.copy(
                        x = action.x ?: element.x,
                        y = action.y ?: element.y,
                        width = action.width ?: element.width,
                        height = action.height ?: element.height,
                        visible = action.visible ?: element.visible
                    )
                    repository.saveElement(updated)
                }
            }
            is Action.PlayRadio -> playRadioStation(action.stationId)
            is Action.PlayTv -> playTvStation(action.stationId)
            is Action.PlayVideo -> playVideo(action.videoId)
            is Action.MediaControl -> {
                // Commands are matched case-insensitively; unknown commands do nothing.
                when (action.command.uppercase()) {
                    "PLAY" -> mediaPlay()
                    "PAUSE" -> mediaPause()
                    "NEXT" -> mediaNext()
                    "PREV" -> mediaPrevious()
                    "STOP" -> {
                        // STOP is a pause plus a rewind to the start.
                        mediaPause()
                        seekTo(0)
                    }
                }
            }
            is Action.PlayMusic -> {
                action.package_name?.let { setPreferredMediaPlayer(it) }
                setMediaSource("EXTERNAL_APP_SOURCE")
                mediaPlay()
            }
            is Action.OpenScreen -> {
                // Nothing to do here
            }
            is Action.ToggleMqtt -> toggleMqtt(action.enabled)
            is Action.ToggleNaviVoice -> toggleNaviVoice(action.enabled)
            is Action.ResetObdPeaks -> resetObdPeaks()
            is Action.SendBcButton, is Action.SendCanbusCommand -> {
                // Nothing to do here
            }
            is Action.OpenMediaPlayer -> {
                // Reads only the first emitted value instead of collecting the flow.
                val pkg = settingsRepository.preferredMediaPlayer.firstOrNull()
                if (!pkg.isNullOrEmpty()) {
                    val launchIntent = application.packageManager.getLaunchIntentForPackage(pkg)
                    if (launchIntent != null) {
                        // Required because the activity is started from the application context,
                        // not an Activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        application.startActivity(launchIntent)
                    }
                }
            }
            is Action.OpenEngineerShell -> {
                android.util.Log.w("LauncherViewModel", "OpenEngineerShell action is not available in release builds")
            }
            is Action.OpenApp -> {
                // A failed launch is logged and the remaining actions still run.
                try {
                    val launchIntent = application.packageManager.getLaunchIntentForPackage(action.packageName)
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        application.startActivity(launchIntent)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("LauncherViewModel", "Failed to open app: ${action.packageName}", e)
                }
            }
            is Action.ToggleFullscreen -> {
                toggleFullscreen()
            }
            is Action.StartVoiceControl, is Action.StopVoiceControl -> {
                // Each action is handed to actionExecutor on its own, as a single-item list.
                container.actionExecutor.execute(listOf(action))
            }
            else -> {
                container.actionExecutor.execute(listOf(action))
            }
        }
    }
}
