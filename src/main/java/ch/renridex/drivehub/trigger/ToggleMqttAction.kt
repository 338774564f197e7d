/*
 * Sets the MQTT setting from an Action.ToggleMqtt, where a non-null enabled value is written as
 * given and null reads the flow's first value and writes its negation.
 */
package ch.renridex.drivehub.trigger

import ch.renridex.drivehub.domain.Action
import kotlinx.coroutines.flow.first

internal class ToggleMqttAction(
    private val action: Action,
    private val executor: ActionExecutor
) {
    suspend fun run() {
        val enabled = (action as Action.ToggleMqtt).enabled
        if (enabled != null) {
            executor.settingsRepository.setMqttEnabled(enabled)
        } else {
            // No explicit state given: flip the current setting
            executor.settingsRepository.setMqttEnabled(!executor.settingsRepository.mqttEnabled.first())
        }
    }
}

/**
 * Lets callers dispatch the action without building the class.
 */
internal suspend fun runToggleMqttAction(a: Action, e: ActionExecutor) = ToggleMqttAction(a, e).run()
