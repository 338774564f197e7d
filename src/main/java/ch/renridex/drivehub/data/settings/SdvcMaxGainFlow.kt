/*
 * Turns a stream of stored preferences into a stream of Int values by wrapping each downstream
 * collector.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SdvcMaxGainFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collect call subscribes upstream anew, and SdvcMaxGainFlowCollector does the
     * per-snapshot mapping.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(SdvcMaxGainFlowCollector(collector))
}
