/*
 * Forwards each received list of layout entities to the wrapped collector as a list of domain
 * layouts.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.FlowCollector

class LayoutsMapCollector(
    private val collector: FlowCollector<List<LauncherLayout>>,
) : FlowCollector<List<LayoutEntity>> {

    override suspend fun emit(value: List<LayoutEntity>) {
        // Order and size are kept, and empty lists pass through as empty.
        collector.emit(value.map { it.toDomain() })
    }
}
