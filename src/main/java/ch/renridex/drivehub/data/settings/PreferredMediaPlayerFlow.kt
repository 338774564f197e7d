/*
 * Adapts a Preferences flow into a nullable String flow of the preferred media player by routing
 * each collection through PreferredMediaPlayerCollector.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PreferredMediaPlayerFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PreferredMediaPlayerCollector(collector))
    }
}
