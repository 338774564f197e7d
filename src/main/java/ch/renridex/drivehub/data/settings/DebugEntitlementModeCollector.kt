/*
 * Maps each Preferences snapshot to its stored debug entitlement mode, forwarding null when the
 * key is unset and not filtering repeats.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DebugEntitlementModeCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.debugEntitlementMode])
    }
}
