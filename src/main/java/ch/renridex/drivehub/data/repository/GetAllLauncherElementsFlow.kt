/*
 * Wraps a flow of element-entity lists as a flow of launcher-element lists; nothing runs until
 * collect is called.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.domain.LauncherElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetAllLauncherElementsFlow(private val upstream: Flow<List<ElementEntity>>) : Flow<List<LauncherElement>> {
  override suspend fun collect(collector: FlowCollector<List<LauncherElement>>) {
    // Each collect wraps the caller's collector anew.
    upstream.collect(GetAllLauncherElementsCollector(collector))
  }
}
