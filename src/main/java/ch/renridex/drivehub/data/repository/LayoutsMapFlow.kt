/*
 * Wraps a flow of entity lists so that collectors receive domain layout lists, mapped through
 * LayoutsMapCollector.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LayoutsMapFlow(
    private val upstream: Flow<List<LayoutEntity>>,
) : Flow<List<LauncherLayout>> {

    override suspend fun collect(collector: FlowCollector<List<LauncherLayout>>) {
        // Every collect call collects upstream again, and nothing is cached between collectors.
        upstream.collect(LayoutsMapCollector(collector))
    }
}
