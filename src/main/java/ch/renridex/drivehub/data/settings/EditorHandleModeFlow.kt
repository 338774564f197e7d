/*
 * Wraps a Preferences flow so collectors receive editor handle mode strings, and every collect
 * delegates to the upstream flow through EditorHandleModeCollector.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EditorHandleModeFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(EditorHandleModeCollector(collector))
    }
}
