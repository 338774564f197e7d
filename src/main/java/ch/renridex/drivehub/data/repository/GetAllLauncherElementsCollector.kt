/*
 * Receives each list of element entities and forwards it downstream as launcher elements.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.LauncherElement
import kotlinx.coroutines.flow.FlowCollector

class GetAllLauncherElementsCollector(private val downstream: FlowCollector<List<LauncherElement>>) : FlowCollector<List<ElementEntity>> {
  override suspend fun emit(value: List<ElementEntity>) {
    // Mapping keeps list order and size, so an empty list goes on empty.
    downstream.emit(value.map { it.toDomain() })
  }
}
