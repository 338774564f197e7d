/*
 * Applies an Action.SetSdvc to the settings repository, writing only whichever of enabled,
 * strength and max gain are non-null; any other action type fails the cast with
 * ClassCastException.
 */
package ch.renridex.drivehub.trigger

import ch.renridex.drivehub.domain.Action

internal class SetSdvcAction(
    private val action: Action,
    private val executor: ActionExecutor
) {
    suspend fun run() {
        (action as Action.SetSdvc).enabled?.let { executor.settingsRepository.setSdvcEnabled(it) }
        action.strength?.let { executor.settingsRepository.setSdvcStrength(it) }
        action.maxGain?.let { executor.settingsRepository.setSdvcMaxGain(it) }
    }
}

internal suspend fun runSetSdvcAction(a: Action, e: ActionExecutor) = SetSdvcAction(a, e).run()
