/*
 * Reads one Boolean setting from each preferences snapshot and passes it on, one emission per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SdvcUseCanSpeedFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * A missing key yields true, so the setting counts as enabled until it is explicitly stored.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[SettingsRepository.Keys.sdvcUseCanSpeed] ?: true)
}
