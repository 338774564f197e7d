/*
 * Exposes the upstream Preferences flow as a cold Boolean flow of the tripLogAutoStart flag.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TripLogAutoStartFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection wraps its own collector; the true default applies before the key is ever
        // written.
        upstream.collect(TripLogAutoStartCollector(collector))
    }
}
