/*
 * Presents a flow of element-entity lists as launcher-element lists by routing upstream emissions
 * through ObserveCanvasElementsCollector.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.domain.LauncherElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCanvasElementsFlow(private val upstream: Flow<List<ElementEntity>>) : Flow<List<LauncherElement>> {
  override suspend fun collect(collector: FlowCollector<List<LauncherElement>>) {
    // Completion and errors of upstream reach the caller unchanged.
    upstream.collect(ObserveCanvasElementsCollector(collector))
  }
}
