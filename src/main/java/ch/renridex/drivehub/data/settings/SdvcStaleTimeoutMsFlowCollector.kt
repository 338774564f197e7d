/*
 * Reads one Long setting from each preferences snapshot and passes it on, one emission per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SdvcStaleTimeoutMsFlowCollector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
    /**
     * A missing key yields 5_000L; repeated values are not filtered, so downstream may receive the
     * same value twice.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[SettingsRepository.Keys.sdvcStaleTimeoutMs] ?: 5_000L)
}
