/*
 * Exposes a flow of nullable layout entities as nullable domain layouts, converting values only
 * while a collector is collecting.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveActiveLayoutFlow(private val upstream: Flow<LayoutEntity?>) : Flow<LauncherLayout?> {
  override suspend fun collect(collector: FlowCollector<LauncherLayout?>) {
    upstream.collect(ObserveActiveLayoutCollector(collector))
  }
}
