/*
 * Adapts a preferences flow into a Boolean flow: each collect wraps the downstream collector in
 * UseInternalVoiceCollector, so every upstream snapshot emits one flag.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UseInternalVoiceFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new wrapper is built per collect call, so separate collectors never share one.
        val transformed = UseInternalVoiceCollector(collector)
        upstream.collect(transformed)
    }
}
