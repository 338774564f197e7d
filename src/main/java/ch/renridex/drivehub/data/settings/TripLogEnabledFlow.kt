/*
 * Exposes the upstream Preferences flow as a cold Boolean flow of the tripLogEnabled flag.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TripLogEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection wraps its own collector, so nothing is shared between collectors.
        upstream.collect(TripLogEnabledCollector(collector))
    }
}
