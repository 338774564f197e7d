/*
 * Turns a stream of stored preferences into a stream of Long values by wrapping each downstream
 * collector.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SdvcStaleTimeoutMsFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    /**
     * Nothing is cached: every collect call starts a fresh upstream collection through
     * SdvcStaleTimeoutMsFlowCollector.
     */
    override suspend fun collect(collector: FlowCollector<Long>) = upstream.collect(SdvcStaleTimeoutMsFlowCollector(collector))
}
