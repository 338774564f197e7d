package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class for encrypted boolean flows.
 * Reads a boolean value for the key from each map emitted upstream, emitting false when the
 * key is missing or not a boolean.
 */
class EncryptedBooleanFlow(
    private val upstream: Flow<Map<*, *>>,
    private val key: String,
) : Flow<Boolean> {
    /**
     * Every collect call collects upstream afresh through a new collector, and no value is cached
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(EncryptedBooleanFlowCollector(collector, key))
    }
}
