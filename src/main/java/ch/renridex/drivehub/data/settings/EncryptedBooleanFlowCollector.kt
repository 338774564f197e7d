/*
 * Emits each upstream map's Boolean under key, or false when absent or another type; a non-map
 * value fails the cast.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector

class EncryptedBooleanFlowCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val key: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(((value as Map<*, *>)[key] as? Boolean) ?: false)
    }
}
