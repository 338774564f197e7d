/*
 * Reads one Float setting from each preferences snapshot and passes it on, one emission per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SdvcStrengthFlowCollector(private val downstream: FlowCollector<Float>) : FlowCollector<Preferences> {
    /**
     * A missing key yields 1.0f; values are forwarded unchecked, with no range clamping applied
     * here.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[SettingsRepository.Keys.sdvcStrength] ?: 1.0f)
}
