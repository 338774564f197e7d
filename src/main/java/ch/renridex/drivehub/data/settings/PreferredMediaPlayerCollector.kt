/*
 * Forwards the preferred media player setting from each Preferences snapshot unchanged, emitting
 * null when none is stored, since no default applies here.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PreferredMediaPlayerCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.preferredMediaPlayer])
    }
}
