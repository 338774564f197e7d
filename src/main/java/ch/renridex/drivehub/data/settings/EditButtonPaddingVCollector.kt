/*
 * Forwards the editButtonPaddingV value from each Preferences snapshot, emitting 8 when the key is
 * absent, so collectors always receive an Int.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EditButtonPaddingVCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.editButtonPaddingV] ?: 8)
    }
}
