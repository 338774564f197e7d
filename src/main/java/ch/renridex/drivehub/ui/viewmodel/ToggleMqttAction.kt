package ch.renridex.drivehub.ui.viewmodel

import kotlinx.coroutines.flow.first

private class ToggleMqttAction(
    private val enabled: Boolean?,
    private val viewModel: LauncherViewModel
) {
    suspend fun execute() {
        // A null argument flips the stored setting.
        val next = enabled ?: !viewModel.settingsRepository.mqttEnabled.first()
        
        // Turning MQTT on requires Pro and otherwise returns silently without changing anything.
        // Turning it off is always allowed.
        if (next) {
            val isPro = viewModel.container.entitlementManager.isPro.first()
            if (!isPro) {
                return
            }
        }
        
        viewModel.settingsRepository.setMqttEnabled(next)
    }
}
