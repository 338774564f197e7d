/*
 * Turns stored preference snapshots into a stream of the device id, one value per snapshot
 * received.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DeviceIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DeviceIdFlowCollector(collector))
    }
}
