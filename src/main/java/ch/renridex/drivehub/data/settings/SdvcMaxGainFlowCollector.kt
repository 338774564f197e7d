/*
 * Reads one Int setting from each preferences snapshot and passes it on, one emission per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SdvcMaxGainFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    /**
     * A missing key yields 15, so downstream never sees null; unchanged values are re-emitted when
     * other preferences change.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[SettingsRepository.Keys.sdvcMaxGain] ?: 15)
}
