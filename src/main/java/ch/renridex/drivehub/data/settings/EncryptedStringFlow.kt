package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class for encrypted string flows.
 * Reads a string value for the key from each map emitted upstream, emitting null when the
 * key is missing or not a string.
 */
class EncryptedStringFlow(
    private val upstream: Flow<Map<*, *>>,
    private val key: String,
) : Flow<String?> {
    /**
     * Each collect call subscribes to upstream anew. A missing key or a non-String entry emits
     * null instead of skipping the map.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EncryptedStringFlowCollector(collector, key))
    }
}
