/*
 * Converts each list of element entities emitted for a canvas into launcher elements for the
 * wrapped collector.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.LauncherElement
import kotlinx.coroutines.flow.FlowCollector

class ObserveCanvasElementsCollector(private val downstream: FlowCollector<List<LauncherElement>>) : FlowCollector<List<ElementEntity>> {
  override suspend fun emit(value: List<ElementEntity>) {
    // Each emit suspends until downstream has taken the mapped list.
    downstream.emit(value.map { it.toDomain() })
  }
}
