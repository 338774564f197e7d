/*
 * Given a collector and a layout entity, builds the matching flow and emits all of it into the
 * collector, reading elements through the repository's dao.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Switches to the current layout paired with its elements, or to an empty canvas when there is no layout.
class ObserveCanvasFlatMapLatest(private val repository: LauncherRepository) :
    suspend (FlowCollector<Pair<LauncherLayout?, List<LauncherElement>>>, LayoutEntity?) -> Unit {
  override suspend fun invoke(
    collector: FlowCollector<Pair<LauncherLayout?, List<LauncherElement>>>,
    layout: LayoutEntity?,
  ) {
    val flow: Flow<Pair<LauncherLayout?, List<LauncherElement>>>
    if (layout == null) {
      // With no layout, one pair of null and an empty list is emitted.
      flow = flowOf(null to emptyList())
    } else {
      // The single layout value is paired with every element list, so three element updates give
      // three pairs sharing one layout.
      flow = combine(flowOf(layout.toDomain()), ObserveCanvasElementsFlow(repository.dao.observeElements(layout.id))) { first, second ->
        Pair(first, second)
      }
    }
    collector.emitAll(flow)
  }
}
