/*
 * Forwards each possibly null layout entity downstream as a domain layout.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.FlowCollector

class ObserveActiveLayoutCollector(private val downstream: FlowCollector<LauncherLayout?>) : FlowCollector<LayoutEntity?> {
  override suspend fun emit(value: LayoutEntity?) {
    // A null entity is passed on as null instead of being dropped.
    downstream.emit(value?.toDomain())
  }
}
