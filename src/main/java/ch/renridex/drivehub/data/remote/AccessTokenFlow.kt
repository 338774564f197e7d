/*
 * Turns a stream of stored preference snapshots into a stream of the access token, one value per
 * snapshot.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccessTokenFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AccessTokenFlowCollector(collector))
    }
}
