/*
 * Turns a stream of stored preferences into a stream of Boolean values by wrapping each downstream
 * collector.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowWallpaperFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect call subscribes upstream anew, and ShowWallpaperFlowCollector does the
     * per-snapshot mapping.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(ShowWallpaperFlowCollector(collector))
}
