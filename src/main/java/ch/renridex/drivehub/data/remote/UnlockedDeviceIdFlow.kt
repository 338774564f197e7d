/*
 * Exposes the device id key of each preference snapshot as a stream, handing extraction to
 * UnlockedDeviceIdFlowCollector.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UnlockedDeviceIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(UnlockedDeviceIdFlowCollector(collector))
    }
}
