/*
 * Turns a stream of stored preferences into a stream of Boolean values by wrapping each downstream
 * collector.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SdvcUseCanSpeedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Nothing is cached: every collect call starts a fresh upstream collection through
     * SdvcUseCanSpeedFlowCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(SdvcUseCanSpeedFlowCollector(collector))
}
