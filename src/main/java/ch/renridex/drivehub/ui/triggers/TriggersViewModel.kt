/*
 * Exposes stored triggers and the Pro entitlement to the UI as state flows, and applies plan
 * limits when a trigger is saved. saveTrigger checks the Pro-only kinds first, then the free quota
 * for new ids, then saves and reports the outcome through its callback. Both mutating methods run
 * in viewModelScope.
 */
package ch.renridex.drivehub.ui.triggers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.repository.TriggerRepository
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.media.MediaManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TriggersViewModel(
    private val triggerRepository: TriggerRepository,
    val mediaManager: MediaManager,
    private val entitlementManager: EntitlementManager
) : ViewModel() {

    /**
     * Starts as an empty list until the repository emits, and keeps collecting for 5 seconds after
     * the last subscriber leaves.
     */
    val triggers: StateFlow<List<Trigger>> = triggerRepository.allTriggers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Reads false until the entitlement flow emits; saveTrigger queries isPro() directly rather
     * than this cached value.
     */
    val isPro: StateFlow<Boolean> = entitlementManager.isPro()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Saves [trigger] only if the user's plan allows it. Invokes [onResult] with
     * `Result.success(Unit)` on success or a typed `Result.failure(...)` —
     * [ProRequiredException] for non-free trigger kinds, [QuotaExceededException]
     * when the free trigger quota (5) is reached.
     */
    fun saveTrigger(trigger: Trigger, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            // Matches on the runtime simple class name, so a class whose name is not in this set
            // counts as a free kind.
            val isProTrigger = trigger.javaClass.simpleName in setOf(
                "CanbusKeyTrigger",
                "CanbusValueTrigger",
                "CanbusEventTrigger",
                "MqttConnectionTrigger",
                "TriggerGroup"
            )
            if (isProTrigger && !entitlementManager.isPro().first()) {
                onResult(Result.failure(ProRequiredException("Pro trigger type: ${trigger.javaClass.simpleName}")))
                return@launch
            }
            // The quota counts new triggers only: a save over a stored id replaces that trigger.
            if (!entitlementManager.isPro().first() && triggerRepository.getAllTriggersSync().none { it.id == trigger.id }) {
                val count = triggerRepository.countTriggers()
                // With 4 stored triggers a new one is saved (making 5); with 5 stored it fails.
                if (count >= 5) {
                    onResult(Result.failure(QuotaExceededException(5, "triggers")))
                    return@launch
                }
            }
            triggerRepository.saveTrigger(trigger)
            onResult(Result.success(Unit))
        }
    }

    fun deleteTrigger(trigger: Trigger) {
        viewModelScope.launch {
            // No entitlement check here, and deleting lowers the count used by the quota.
            triggerRepository.deleteTrigger(trigger)
        }
    }
}
