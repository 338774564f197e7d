/*
 * Exposes the debug entitlement mode as a Flow: each collect call collects the wrapped Preferences
 * flow through DebugEntitlementModeCollector, one value per snapshot.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DebugEntitlementModeFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DebugEntitlementModeCollector(collector))
    }
}
