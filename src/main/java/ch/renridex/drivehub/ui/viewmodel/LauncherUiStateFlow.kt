/*
 * Exposes an array of flows as a Flow of LauncherUiState by combining their latest values and
 * passing each value array to LauncherUiStateCombiner.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.domain.ResolvedElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/**
 * Combines [flows] and emits a [LauncherUiState] for every combined set of values.
 */
internal class LauncherUiStateFlow(
    private val flows: Array<Flow<Any?>>,
    private val layout: LauncherLayout,
    private val elements: List<ResolvedElement>,
) : Flow<LauncherUiState> {
    override suspend fun collect(collector: FlowCollector<LauncherUiState>) {
        val combiner = LauncherUiStateCombiner(layout, elements)
        // Spreading keeps array order, which is the index order the combiner reads. Nothing is
        // emitted until every flow has emitted once.
        combine(*flows) { values -> combiner.combine(collector, values) }.collect()
    }
}
