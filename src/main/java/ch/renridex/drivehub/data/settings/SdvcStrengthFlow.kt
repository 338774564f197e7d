/*
 * Turns a stream of stored preferences into a stream of Float values by wrapping each downstream
 * collector.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SdvcStrengthFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    /**
     * Each collect call subscribes upstream anew, and SdvcStrengthFlowCollector does the
     * per-snapshot mapping.
     */
    override suspend fun collect(collector: FlowCollector<Float>) = upstream.collect(SdvcStrengthFlowCollector(collector))
}
