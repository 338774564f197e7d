/*
 * Runs each action in list order through the executor, finishing one before the next starts.
 */
package ch.renridex.drivehub.trigger

import ch.renridex.drivehub.domain.Action

internal class ExecuteActions(
    private val actions: List<Action>,
    private val executor: ActionExecutor
) {
    suspend fun run() {
        for (action in actions) {
            executor.runAction(action)
        }
    }
}
