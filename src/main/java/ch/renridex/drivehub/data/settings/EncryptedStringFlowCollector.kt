/*
 * Emits each upstream map's String under key, or null when absent or another type; a non-map value
 * fails the cast.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector

class EncryptedStringFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val key: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Map<*, *>)[key] as? String)
    }
}
