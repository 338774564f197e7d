/*
 * Emits the editor handle mode stored in each Preferences snapshot, falling back to "AUTO" when
 * unset, so downstream never sees null.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EditorHandleModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.editorHandleMode] ?: "AUTO")
    }
}
